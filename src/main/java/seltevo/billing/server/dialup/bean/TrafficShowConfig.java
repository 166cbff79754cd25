/*
 * Parses a display parameter of the form "service ids separated by /;titles" into a mode, a list
 * of service codes and a titles string. A null parameter keeps RADIN_RADOUT mode with the default
 * titles.
 */
package seltevo.billing.server.dialup.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

public class TrafficShowConfig
{
    public static final int RADIN_RADOUT = 1;
    public static final int CUSTOM_SERVCES = 2;

    private int mode = RADIN_RADOUT;

    private List<Integer> serviceCodes = new ArrayList<Integer>();
    private String trafficTitles;

    /**
     * Формат:
     * 1234/56/7;Вх/Вх
     */
    public TrafficShowConfig( String param )
    {
        if( param != null )
        {
            String[] services_titles = param.split( ";" );
            // Only exactly two parts switch to CUSTOM_SERVCES; e.g. "1234/56/7;Вх/Вх" gives codes
            // 1234, 56 and 7 with titles "Вх/Вх", while any other non-null value keeps
            // RADIN_RADOUT and leaves the titles null.
            if( services_titles.length == 2 )
            {
                String[] sids = services_titles[0].split( "/" );
                for( int i = 0; i < sids.length; i++ )
                {
                    // An id that does not parse gets -1, so it and any negative id are skipped.
                    int sid = Utils.parseInt( sids[i].trim(), -1 );
                    if( sid >= 0 )
                        serviceCodes.add( new Integer( sid ) );
                }
                trafficTitles = services_titles[1].trim();
                mode = CUSTOM_SERVCES;
            }
        }
        else
            trafficTitles = "Вх./Исх.";
    }

    public String getTrafficTitles()
    {
        return trafficTitles;
    }

    public List<Integer> getServiceCodes()
    {
        return serviceCodes;
    }

    public int getMode()
    {
        return mode;
    }
}
