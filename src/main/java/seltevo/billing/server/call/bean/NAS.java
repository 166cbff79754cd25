/*
 * Holds one network access server record as loaded by NasManager: identity, address, vendor,
 * secret and script columns, plus the configuration that NasManager.setNasConfig fills in
 * afterwards. Numeric fields start at -1 and strings at empty text until they are set, while
 * config and configString stay null until the configuration step runs.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.IPUtils;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;

public class NAS
{
    /**
     * The address is kept as a long; toString renders it as text through
     * IPUtils.convertLongIpToString.
     */
    private long ipAddr = -1;
    private int id = -1;
    private String identifier = "";
    private int vendor = -1;
    private String secret = "";
    private String script = "";

    /**
     * NasManager.setNasConfig refuses to build configuration while this is below zero.
     */
    private int configId = -1;
    private String commonConfigIds = "";

    /**
     * Null until setNasConfig succeeds; getConfig covers that case.
     */
    private Preferences config;
    
    private String configString;
    
    public void setId(int value)
    {
        this.id = value;
    }

    public long getIpAddr()
    {
        return ipAddr;
    }

    public void setIpAddr(long ipAddress)
    {
        this.ipAddr = ipAddress;
    }

    public void setConfigId(int configId)
    {
        this.configId = configId;
    }

    public void setVendor(int value)
    {
        this.vendor = value;
    }

    public void setIdentifier(String value)
    {
        this.identifier = value;
    }


    public void setConfig(DefaultSetup value) {
        this.config = value;
    }

    public void setSecret(String value)
    {
        this.secret = value;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript(String script)
    {
        this.script = script;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(" NAS [ IP=");
        sb.append(IPUtils.convertLongIpToString(ipAddr));
        sb.append("; Identifier=");
        sb.append(identifier);
        sb.append("; Vendor=");
        sb.append(vendor);
        sb.append(" ]");
        return sb.toString();
    }

	public int getId() {
		return id;
	}

	public Preferences getConfig() {
		// When no configuration was set, a new empty DefaultSetup is built on every call and not
		// stored, so changes made to it are lost.
		return config != null ? config : new DefaultSetup();
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the same field as getIpAddr.
	 */
	public long getIpAddress() {
		return ipAddr;
	}

	public String getSecret() {
		return secret;
	}

	public int getVendor() {
		return vendor;
	}

	public int getConfigId() {
		return configId;
	}

	public void setCommonConfigIds(String commonConfigIds) {
		this.commonConfigIds = commonConfigIds;
	}

	public String getCommonConfigIds() {
		return commonConfigIds;
	}

	public String getConfigString() {
		return configString;
	}

	public void setConfigString(String configString) {
		this.configString = configString;
	}
}
