/*
 * Holds one service's traffic source setting and parses it from text. The text is a fixed keyword
 * for RADIUS in/out or collector traffic, MAX or SUM over other service ids, or a RAD spec with
 * vendor code, attribute code and prefix. SessionTrafficCache reads the source and the parameter
 * ids to decide which amounts to collect and which to derive.
 */
package seltevo.billing.server.dialup.traffic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

/**
 * Данные для учета трафика на сессиях
 */
public class Traffic
{
    /**
     * Source codes are compared against getTrafficSource(). A trafficSource of -1 means no source
     * was recognised.
     */
    public static final int FROM_RADIUS_IN = 1;
    public static final int FROM_RADIUS_OUT = 2;
    public static final int FROM_COLLECTOR = 3;
    public static final int FROM_MAX_FUNCTION = 5;
    public static final int FROM_SUM_FUNCTION = 6;
    public static final int FROM_RADIUS = 7;

    private int serviceID = -1;
    private int trafficSource = -1;
    /**
     * Parameter ids stay at -1 unless parsed. SessionTrafficCache treats SID_3 and SID_4 values of
     * 0 or less as absent.
     */
    private int paramSID_1 = -1;
    private int paramSID_2 = -1;
    private int paramSID_3 = -1;
    private int paramSID_4 = -1;

    private int radiusVendorCode = 0;
    private int radiusAttrCode = 0;
    private String radiusAttrPrefix = "";

    public int getServiceID()
    {
        return serviceID;
    }

    public int getTrafficSource()
    {
        return trafficSource;
    }

    public int getParamSID_2()
    {
        return paramSID_2;
    }

    public int getParamSID_1()
    {
        return paramSID_1;
    }

    public void setServiceID( int serviceID )
    {
        this.serviceID = serviceID;
    }

    public void setTrafficSource( int trafficSource )
    {
        this.trafficSource = trafficSource;
    }

    public int getParamSID_3()
    {
        return paramSID_3;
    }

    public int getParamSID_4()
    {
        return paramSID_4;
    }

    public int getRadiusVendorCode()
    {
        return radiusVendorCode;
    }

    public int getRadiusAttrCode()
    {
        return radiusAttrCode;
    }

    public String getRadiusAttrPrefix()
    {
        return radiusAttrPrefix;
    }

    private static final Pattern maxPattern = Pattern.compile("MAX\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
    private static final Pattern sumPattern = Pattern.compile("SUM\\s*\\(\\s*([\\d,]+)\\s*\\)\\s*");
    // rad(3561,1,RAD)
    // rad(<vendorCode>,<atributeId>,[<prefix>])
    private static final Pattern radPattern = Pattern.compile("RAD\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,*\\s*([\\w]*)\\)\\s*");

    /**
     * Keywords are matched case-sensitively in upper case. The exact words are checked before the
     * prefixes, so RADIN and RADOUT never reach the RAD branch. A string that matches no pattern
     * leaves trafficSource unchanged.
     */
    public void setTrafficSourceFromString( String string )
    {
        if( string.equals( "RADIN" ) )
        {
            trafficSource = FROM_RADIUS_IN;
        }
        else if( string.equals( "RADOUT" ) )
        {
            trafficSource = FROM_RADIUS_OUT;
        }
        else if( string.equals( "COLLECTOR" ) )
        {
            trafficSource = FROM_COLLECTOR;
        }
        else if( string.startsWith( "MAX" ) )
        {
            Matcher m = maxPattern.matcher( string );
            // find() also accepts text after the closing bracket. Example: MAX(7, 9) sets SID_1 to
            // 7 and SID_2 to 9.
            if( m.find() )
            {
                trafficSource = FROM_MAX_FUNCTION;

                // max(sid1,sid2)
                paramSID_1 = Utils.parseInt( m.group( 1 ), -1 );
                paramSID_2 = Utils.parseInt( m.group( 2 ), -1 );
            }
        }
        else if( string.startsWith( "SUM" ) )
        {
            Matcher m = sumPattern.matcher( string );
            if( m.find() )
            {
                trafficSource = FROM_SUM_FUNCTION;
                // The group allows only digits and commas, so the split yields the ids. Example:
                // SUM(1,2,3) sets three ids and leaves SID_4 at -1. Ids past the fourth are
                // ignored.
                String[] sids = m.group(1).split( "\\s*,\\s*" );
                if( sids.length > 0 )
                    paramSID_1 = Utils.parseInt( sids[0] );
                if( sids.length > 1 )
                    paramSID_2 = Utils.parseInt( sids[1] );
                if( sids.length > 2 )
                    paramSID_3 = Utils.parseInt( sids[2] );
                if( sids.length > 3 )
                    paramSID_4 = Utils.parseInt( sids[3] );
            }
        }
        else if( string.startsWith( "RAD" ) )
        {
            // rad(<vendorCode>,<atributeId>,[<prefix>])
            Matcher m = radPattern.matcher( string );
            // Example from the comment above: RAD(3561,1,RAD) gives vendor 3561, attribute 1 and
            // prefix RAD. The third part may be omitted, which leaves an empty prefix.
            if( m.find() )
            {
                radiusVendorCode = Utils.parseInt( m.group( 1 ).trim() );
                radiusAttrCode = Utils.parseInt( m.group( 2 ).trim() );
                radiusAttrPrefix = m.group( 3 ).trim();

                // The codes are stored even when one is not positive, but only two positive codes
                // make this a RADIUS source.
                if (radiusVendorCode > 0 && radiusAttrCode > 0)
                    trafficSource = FROM_RADIUS;
            }
        }
    }
}
