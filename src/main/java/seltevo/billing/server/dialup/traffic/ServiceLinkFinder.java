/*
 * Loads traffic service rules from setup keys "netflow.service.link.<pos>", or from
 * "service.link.<pos>" when the first prefix has none, into a position-sorted ServiceLink array.
 * The finder then tells which service id a packet's direction, address and port belong to. reload
 * rebuilds the rules and the mode, and the new array is assigned through a volatile field. The
 * mode tells whether rules exist for incoming packets, outgoing packets or both.
 */
package seltevo.billing.server.dialup.traffic;

import seltevo.billing.common.IPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Класс поиска услуг для учета трафика
 *
 */
public class ServiceLinkFinder {
  /**
   * Смешанный режим когда есть и входящие и исходящие правила
   */
  public static final int BOTH_MODE = 0;
  /**
   * Режим задания только входящих правил<br>
   * При таком задании услуги нужно задавать список ИД которые попадут в условие<br>
   */
  public static final int ALL_INCOMING_MODE = 1;
  /**
   * Режим задания только исходящий правил<br>
   * При таком задании услуги нужно задавать список ИД которые попадут в условие<br>
   */
  public static final int ALL_OUTGOING_MODE = 2;

  /**
   * parseConfig changes the mode only when some rule has a direction, so with no valid rules the
   * mode keeps its current value.
   */
  private int mode = BOTH_MODE;
  private Logger logger = Logger.getLogger(ServiceLinkFinder.class);
  private Preferences setup;
  private volatile ServiceLink[] serviceLinks;

  public ServiceLinkFinder(Preferences setup){
    this.setup = setup;
    reload();
  }

  public void reload(){
    serviceLinks = parseConfig();
  }

  private ServiceLink[] parseConfig() {
    logger.info("Parsing services link..");

    boolean inc = false;
    boolean outg = false;

    // The key text after the prefix is parsed as the rule position.
    Map<String,String> links = setup.getHashValuesWithPrefix("netflow.service.link.");
    if(links.size() == 0)
      links = setup.getHashValuesWithPrefix("service.link.");

    List<ServiceLink> serviceLinkList = new ArrayList<ServiceLink>();
    for(String pos: links.keySet()){
      String str = links.get(pos);
      str = str.trim();
      logger.info("Position: "+pos.trim() +"; string: "+str);
      ServiceLink sl = new ServiceLink();

      // Проверка позиции
      sl.setPos(Utils.parseInt(pos, -1));
      // A position that is missing or negative drops the whole rule.
      if(sl.getPos() < 0){
        logger.error("Error pos "+pos+"...");
        continue;
      }

      // Rule text is split on whitespace into a service id, IN or OUT, an address or address
      // range, and an optional port or port range. Example: "5 IN a-b 80-443". With fewer than
      // three tokens the rule is dropped.
      StringTokenizer st = new StringTokenizer(str);
      if(st.countTokens() < 3){
        logger.error("Count tokens error in "+str);
        continue;
      }

      // Биллинг ид услуги
      String sidStr = st.nextToken().trim();
      sl.setServiceID(Utils.parseInt(sidStr, -1));
      if(sl.getServiceID() < 0){
        logger.error("Error service id: "+sidStr);
        continue;
      }

      // Направление
      String directStr = st.nextToken().trim();
      if(directStr.equals("IN")){
        sl.setDirect(ServiceLink.INCOMING_PACKET);
      }else if(directStr.equals("OUT")){
        sl.setDirect(ServiceLink.OUTGOING_PACKET);
      }else{
        logger.error("Direct mast be IN or OUT");
        continue;
      }

      // Адреса
      String adresesStr = st.nextToken();
      // A single address gives a one-address range with equal ends. A bad value at either end
      // drops the rule.
      String[] range = adresesStr.trim().split("-");
      long ip1 = IPUtils.convertStringIPtoLong(range[0], -1L);
      if(ip1 < 0){
        logger.error("Error start range : "+range[0]);
        continue;
      }
      long ip2 = 0L;
      if(range.length == 1){
        ip2 = ip1;
      }else{
        ip2 = IPUtils.convertStringIPtoLong(range[1], -1L);
        if(ip2 < 0){
          logger.error("Error end range : "+range[1]);
          continue;
        }
      }
      sl.setAddr1(ip1);
      sl.setAddr2(ip2);

      // Порты
      if(st.hasMoreTokens()){
        String portStr = st.nextToken().trim();
        // A single port such as "80" gives the range 80-80.
        range = portStr.split("-");
        int port1 = Utils.parseInt(range[0], -1);
        if(port1 < 0){
          logger.error("Error start port range "+range[0]);
          continue;
        }
        int port2 = 0;
        if(range.length == 1){
          port2 = port1;
        }else{
          port2 = Utils.parseInt(range[1], -1);
          if(port2 < 0){
            logger.error("Error stop port range "+range[1]);
            continue;
          }
        }
        sl.setPort1(port1);
        sl.setPort2(port2);
      }


      serviceLinkList.add(sl);

      inc |= sl.getDirect() == ServiceLink.INCOMING_PACKET;
      outg |= sl.getDirect() == ServiceLink.OUTGOING_PACKET;
    }

    // Sorting by pos makes getServiceID return the lowest-position match. Example: if rules at 10
    // and 20 both match, the one at 10 wins.
    Collections.sort(serviceLinkList);

    logger.info("Loaded "+serviceLinkList.size()+" links..");

    if(inc && outg) {
      this.mode = BOTH_MODE;
      logger.info("Processing mode => BOTH");
    }else if(inc) {
      this.mode = ALL_INCOMING_MODE;
      logger.info("Processing mode => ALL_INCOMING_MODE");
    }else if(outg) {
      this.mode = ALL_OUTGOING_MODE;
      logger.info("Processing mode => ALL_OUTGOING_MODE");
    }

    for(ServiceLink link : serviceLinkList){
      logger.info(link.toString());
    }
    return serviceLinkList.toArray(new ServiceLink[serviceLinkList.size()]);
  }

  /**
   * Вернет режим работы поиска сервиса
   * @return BOTH_MODE => задан как хотя бы одно входящее так и одно исходящее правило<br>
   * ALL_INCOMING_MODE => заданы только входящие правила<br>
   * ALL_OUTGOING_MODE => заданы только исходящие правила<br>
   */
  public int getServiceLinkMode(){
    return mode;
  }

  /**
   * Scans the rules in position order and returns the first matching service id, or -1 when none
   * matches.
   */
  public int getServiceID(int direct, long addr, int port){
    int size = serviceLinks.length;
    for(int i=0; i <size; i++){
      ServiceLink sl = serviceLinks[i];
      if(sl.isCoinside(direct, addr, port)) return sl.getServiceID();
    }
    return -1;
  }

  /**
   * Duplicate ids are merged through a set, and the string always starts with -1, so an empty
   * configuration still gives "-1". Example: ids 5, 7 and 5 give "-1" followed by 5 and 7 in the
   * set's iteration order.
   */
  public String getServiceIdList() {
    Set<Integer> result = new HashSet<Integer>();

    for(ServiceLink link : serviceLinks) {
      result.add(link.getServiceID()); 
    }
    
    StringBuilder idStr = new StringBuilder(200);
    
    idStr.append("-1");
    
    for(Integer sid : result) {
      idStr.append(",").append(sid);
    }


    return idStr.toString();
  }
}
