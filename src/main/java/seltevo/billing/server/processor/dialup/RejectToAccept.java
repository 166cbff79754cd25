package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Пропуск отвергнутого пользователя (например, на страницу с причиной отказа): код отказа
 * заменяется доступом с атрибутами NAS reject_to_accept.&lt;коды&gt;. Настройки модуля:
 * reject_to_accept.nas - коды NAS, где это работает (нет - все), reject_to_accept.db.write=0 -
 * не записывать адрес, договор и код отказа в dialup_reject_to_accept_&lt;mid&gt;.
 */
public class RejectToAccept
{
    private static final Logger logger = Logger.getLogger(RejectToAccept.class);

    private static volatile RejectToAccept rejectToAccept;

    private final RadiusSetup setup;
    private final Set<Integer> nasIds;
    private final boolean dbWrite;

    private RejectToAccept(RadiusSetup setup)
    {
        this.setup = setup;
        this.nasIds = new HashSet<Integer>(Utils.stringToIntegerList(setup.get("reject_to_accept.nas", "")));
        this.dbWrite = setup.getInt("reject_to_accept.db.write", 1) == 1;
    }

    public static void initRejectToAccept(RadiusSetup setup)
    {
        rejectToAccept = new RejectToAccept(setup);
    }

    public static RejectToAccept getRejectToAccept()
    {
        return rejectToAccept;
    }

    /**
     * Добавляет в ответ атрибуты NAS для кода отказа code.
     *
     * @return true - отказ заменен доступом
     */
    public boolean modifyResponse(int code, RadiusPacket response, DialUpNas nas)
    {
        if( !nasIds.isEmpty() && !nasIds.contains(nas.getId()) )
        {
            return false;
        }
        String attributes = nas.getRejectToAcceptErrorAtributes().get(code);
        if( attributes == null )
        {
            return false;
        }
        response.addAttributes(RadiusAttributeSet.newRadiusAttributeSet(attributes));
        return true;
    }

    /**
     * Запись адреса (Framed-IP-Address ответа), договора и кода отказа.
     */
    public void insertErrorInBase(int cid, int code, RadiusPacket response)
    {
        int ip = response.getIntAttribute(-1, 8, 0);
        if( !dbWrite || ip == 0 )
        {
            return;
        }
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            PreparedStatement ps = con.prepareStatement("REPLACE INTO dialup_reject_to_accept_" + setup.getModuleId() + " (ip, cid, code) VALUES (?, ?, ?)");
            ps.setLong(1, Utils.IuTol(ip));
            ps.setInt(2, cid);
            ps.setInt(3, code);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }
}
