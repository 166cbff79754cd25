/*
 * A plain holder of public fields for one dial-up connection: its NAS connection and NAS,
 * identifiers, session, login, contract, status and numeric IP address.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

class ConnectionInfo
{
    public DialUpNasConnection nasCon;
    public DialUpNas nasInfo;
    public String nasIdentifier;
    public String nasIPAddr;
    public String session;
    public String start;
    public String login;
    public String fromNum;
    public String contract;
    public String status;
    public long ipAddr;
    public String id;
}
