/*
 * Rule that maps a packet direction, an address range and a port range to a billing service id.
 * isCoinside tests a packet against the rule. compareTo orders rules by pos, so a sorted list
 * tries them in position order.
 */
package seltevo.billing.server.dialup.traffic;

import seltevo.billing.common.IPUtils;

public class ServiceLink implements Comparable<ServiceLink>{
  public static final int OUTGOING_PACKET = 1;
  public static final int INCOMING_PACKET = 2;

  private int pos;
  private int direct;
  private long addr1;
  private long addr2;
  private int port1 = 0;
  /**
   * The default port range of 0 to 65535 lets a rule without ports match any port.
   */
  private int port2 = 65535;

  private int serviceID;

  public int getDirect() {
    return direct;
  }

  public void setDirect(int direct) {
    this.direct = direct;
  }

  public long getAddr1() {
    return addr1;
  }

  public void setAddr1(long addr1) {
    this.addr1 = addr1;
  }

  public long getAddr2() {
    return addr2;
  }

  public void setAddr2(long addr2) {
    this.addr2 = addr2;
  }

  public int getServiceID() {
    return serviceID;
  }

  public int getPos() {
    return pos;
  }

  public void setServiceID(int serviceID) {
    this.serviceID = serviceID;
  }

  public void setPos(int pos) {
    this.pos = pos;
  }

  /**
   * A zero direct, addr1 or addr2 acts as a wildcard for that check, and the port range is always
   * checked inclusively. Example: addr1=10 and addr2=20 match addr 15 but not 21.
   */
  public boolean isCoinside(int direct, long addr, int port){
    if(this.direct != 0 && this.direct != direct) return false;
    if(addr1 != 0 && addr1 > addr) return false;
    if(addr2 != 0 && addr2 < addr) return false;
    if(port1 > port || port2 < port) return false; 
    return true;
  }

  public int compareTo(ServiceLink o) {
    return this.pos - o.getPos();
  }

  public String toString(){
    StringBuffer result = new StringBuffer("Service link ");
    result.append("[");
    result.append(IPUtils.convertLongIpToString(addr1));
    result.append("-");
    result.append(IPUtils.convertLongIpToString(addr2));
    result.append("; ");
    result.append(port1);
    result.append("-");
    result.append(port2);
    result.append("] => ");
    result.append(serviceID);

    return result.toString();
  }

  public int getPort1() {
    return port1;
  }

  public void setPort1(int port1) {
    this.port1 = port1;
  }

  public int getPort2() {
    return port2;
  }

  public void setPort2(int port2) {
    this.port2 = port2;
  }
}
