/*
 * Resolves contract-related macros for a MacrosFormat template: invoke maps a macro name and its
 * arguments to a value for the contract given at construction. The helper managers and the
 * contract are created lazily from the shared connection and kept for later calls, so one instance
 * reuses them across macros. Unknown macro names, and lookups that find nothing, yield null.
 */
package seltevo.billing.server.card.bean;

import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.Utils;
import ru.seltevo.common.util.MacrosFormat;

public class BGMacrosFormat extends MacrosFormat
{
    private final Connection con;

    private final int cid;

    /**
     * Created together with prefs in getCpm, so prefs holds a value only after getCpm has run.
     */
    private ContractParameterManager cpm;

    private List<ContractParameterPref> prefs;

    private BalanceUtils bu;

    private ContractManager cm;

    private Contract contract;

    /**
     * On the first call this builds the parameter manager and loads the parameter preference list
     * with argument 0; later calls return the cached manager without reloading prefs.
     */
    public ContractParameterManager getCpm()
    {
        if (cpm == null)
        {
            cpm = new ContractParameterManager(con);
            prefs = new ContractParameterPrefManager(con).getContractParameterPrefList(0);
        }
        return cpm;
    }

    public BalanceUtils getBalanceUtils()
    {
        if (bu == null)
        {
            bu = new BalanceUtils(con);
        }
        return bu;
    }

    public ContractManager getContractManager()
    {
        if (cm == null)
        {
            cm = new ContractManager(con);
        }
        return cm;
    }

    /**
     * Caches a single contract: it is fetched again only when none is held or the held one has a
     * different id, so alternating ids reload it each time.
     */
    public Contract getContract(int cid)
    {
        if (contract == null || contract.getId() != cid)
        {
            contract = getContractManager().getContractById(cid);
        }
        return contract;
    }

    public BGMacrosFormat(Connection con, int mid, int cid)
    {
        this.con = con;
        this.cid = cid;
    }

    /**
     * Seeds the cache with the given contract, so getContract(cid) needs no lookup.
     */
    public BGMacrosFormat(Connection con, int mid, Contract contract)
    {
        this.con = con;
        this.cid = contract.getId();
        this.contract = contract;
    }

    @Override
    protected Object invoke(String macros, Object[] args)
    {        
        if ("contract_param".equals(macros))
        {
            // With no arguments, contract_param falls through to return null.
            if (args.length > 0)
            {
                int pid = getInt(args, 0, 0);
                // getCpm must run before the loop because it is what fills prefs.
                ContractParameterManager cpm = getCpm();
                for (ContractParameterPref pref : prefs)
                {
                    if (pref.getId() == pid)
                    {
                        // 1 - string parameter, 2 - address parameter
                        switch (pref.getType())
                        {
                            case 1:
                                return Utils.maskNull(cpm.getStringParam(cid, pid));
                            case 2:
                                ContractAddressParamValue value = cpm.getAddressParam(cid, pid);
                                return value != null ? value.getAddress() : "";
                        }
                        // A matching parameter of any other type stops the search, and the method
                        // returns null.
                        break;
                    }                    
                }
            }
        }
        else if ("contract_balance".equals(macros))
        {
            // Balance is taken as of the current moment for the constructed contract.
            return getBalanceUtils().getBalance(new Date(), cid);
        }
        else if ("contract_title".equals(macros))
        {
            Contract contract = getContract(cid);
            // A missing contract gives null for the title but an empty string for the comment.
            return contract != null ? contract.getTitle() : null;
        }
        else if ("contract_comment".equals(macros))
        {
            Contract contract = getContract(cid);
            return contract != null ? contract.getComment() : "";
        }
        return null;
    }
}
