/*
 * Per-contract set of calculation inputs filled by ContractDataStorage: the tariff tree set,
 * realtime tariff options, service ranges keyed by integer, suspended periods and the contract's
 * calculation periods. getCalcPeriod maps a date to a loaded period, or to the shared default
 * period when none holds it.
 */
package seltevo.billing.server.dialup.calc;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.bean.DialUpSessionUtils;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.model.Period;

public class ContractData
{
    public int cid;

    public TariffTreeSet tts;
    public ContractTariffOptionList tariffOptions;
    public List<CalcPeriod> calcPeriods;
    public Map<Integer, List<DialUpSessionUtils.ServiceRange>> serviceRanges;
    public List<Period> suspendedPeriods;
    private CalcPeriod defaultPeriod;

    public ContractData(int cid, CalcPeriod defaultPeriod)
    {
        this.cid = cid;
        this.defaultPeriod = defaultPeriod;
    }

    /**
     * Scans calcPeriods in list order and returns the first period whose start and end both
     * bracket the date, inclusive at both ends. For periods [1–15, 10–31] and the 12th, it returns
     * 1–15. calcPeriods must be set before the call, because a for-each over a null list throws.
     */
    public CalcPeriod getCalcPeriod(Calendar date)
    {
        CalcPeriod result = null;
        for (CalcPeriod period : calcPeriods)
        {
            if (TimeUtils.dateBeforeOrEq(period.start, date)
                    && TimeUtils.dateBeforeOrEq(date, period.end))
            {
                result = period;
                break;
            }
        }
        // An empty list, or a date outside every loaded period, falls back to the default period,
        // which ContractDataStorage sets to the whole month.
        if (result == null)
        {
            result = defaultPeriod;
        }
        return result;
    }
}
