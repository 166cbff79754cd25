/*
 * Looks up destination titles by numeric code for voice modules. getVoiceUtils picks the module's
 * subclass by name and calls init, which stores the connection and module id. getDestTitle(table,
 * code) then loads the whole id-to-title table into memory on first use and answers later lookups
 * from that cache.
 */
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.common.Utils;

public abstract class VoiceUtils
{
    private Connection con;
    private int mid;
    private boolean destsInit = false;
    /**
     * One cache serves every table name passed in; whichever table is loaded first fills it.
     */
    private Hashtable<Integer, String> dests = new Hashtable<Integer, String>();

    public static VoiceUtils getVoiceUtils(String module, Connection con,
            int mid, ModuleSetup moduleSetup)
    {
    	VoiceUtils result = null;
        // A null module is reported on stderr and yields null, as do names other than "voiceip"
        // and "voice".
        if (module == null) {
            System.err.println("Error param in seltevo.billing.server.call.bean." +
                    "VoiceUtils::getVoiceUtils()");
        }
        else {
            if (module.equals("voiceip")) {
                result = Utils.newInstance("seltevo.billing.server.voiceip.bean.VoiceUtils", VoiceUtils.class);
            }
            else if (module.equals("voice")) {
                result = Utils.newInstance("seltevo.billing.server.voice.bean.VoiceUtils", VoiceUtils.class);
            }
            if (result != null) {
                result.init(con, mid);
            }
        }
        return result;
    }

    public void init(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
    }

    /**	Инициализация списока <dests> по таблице <table> */
    public void initDests(String table)
    {
        try {
            // The table name gets the module id suffix, e.g. table "dest" with mid 5 reads dest_5.
            String query = new StringBuilder("SELECT id, title FROM ").append(table).append("_").append(mid).toString();
        	Statement st = con.createStatement();
        	try {
        		ResultSet rs = st.executeQuery( query );
        		while (rs.next()) {
        			dests.put(new Integer(rs.getInt(1)), rs.getString(2));
        		}
        		rs.close();
        	}
        	finally {
        		st.close();
        	}
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public abstract String getDestTitle(int code);
    
    /**	Получить заголовок для кода <code> в таблице <table> */
    protected String getDestTitle(String table, int code)
    {
        /* Будем инициализацировать таблицу <dests> только перед первым 
           обращением к списку <dests> */
        if( !destsInit ) {
            initDests( table );
            // Set even if loading failed, so a failed load is not retried and lookups then fall
            // back to the placeholder title.
            destsInit = true;
        }
        Integer key = new Integer(code);
        String title = dests.get(key);
    	if (title == null) {
    		// Codes absent from the table get a fixed placeholder title instead of null.
    		title = "<Неизвестное направление>";
    	}
    	return title;
    }

	
}
