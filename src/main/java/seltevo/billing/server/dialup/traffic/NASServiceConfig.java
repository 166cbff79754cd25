/*
 * Holds per-realm, per-port service settings read from the setup: "nas.port_traffic." entries give
 * traffic service lists and "nas.port_time." entries give time service ids. Each key below its
 * prefix is either "port", filed under realm "default", or "realm.port". Lookups treat a null
 * realm as "default" and fall back from a missing port to that realm's "*" entry. Traffic values
 * stay raw strings and are parsed into Traffic objects on every getTrafficConfig call.
 */
package seltevo.billing.server.dialup.traffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * NAS: <p>
 *   При авторизации в радиус-пакете возвращается realm и port <br>
 *   По realm и port определяется используется ли нумератор времени и список услуг для счета трафика. <br>
 *   Услуги настроены строкой вида: usrServiceID:packetsTypes; <br>
 */
public class NASServiceConfig {
  private Logger logger;
  // Номера услуг для начисления трафика
  private Map<String,Properties> time_services = new HashMap<String,Properties>();
  private Map<String,Properties> traffics = new HashMap<String,Properties>();

  public NASServiceConfig(ParameterMap setup, Logger logger){
    this.logger = logger;
    String prefix =  null;

    // Парсим услуги трафика
    prefix = "nas.port_traffic.";
    traffics = parsePortRealmServices(setup.sub(prefix));

    // Парсим услуги времени
    prefix = "nas.port_time.";
    time_services = parsePortRealmServices(setup.sub(prefix));

  }


  /**
   * Splits each key at its first dot into realm and port, e.g. "vpn.eth0" gives realm "vpn" and
   * port "eth0", while a key without a dot is a port of realm "default". Keys with a second dot,
   * or with an empty part on either side of the dot, are skipped. A null map yields an empty
   * result.
   */
  private Map<String,Properties> parsePortRealmServices(ParameterMap data){
    Map<String,Properties> services = new HashMap<String,Properties>();
    if(data != null){
      for(Map.Entry<String,String> me : data.entrySet()){
        String name = me.getKey();
        String val = me.getValue();
        // Разбираем имя нумератора
        boolean dotFound = false;
        boolean secondDot = false;
        StringBuffer realmBuf = new StringBuffer();
        StringBuffer portBuf = new StringBuffer();
        int i = 0;
        while(i < name.length()){
          char ch = name.charAt(i);
          if(ch == '.'){
            if(!dotFound){
              dotFound = true;
              i++;
              continue;
            }else{
              secondDot = true;
              break;
            }
          }
          if(dotFound){
            portBuf.append(ch);
          }else{
            realmBuf.append(ch);
          }
          i++;
        }
        // Можно проверить разобранное значение
        if(secondDot || (dotFound && (realmBuf.length() == 0 || portBuf.length() == 0))) continue;
        String realm = "default";
        if(dotFound){
          realm = realmBuf.toString();
          name = portBuf.toString();
        }
        // Ищем в хэше свойств
        Properties prop = services.get(realm);
        if(prop == null){
          prop = new Properties();
          services.put(realm, prop);
        }
        prop.setProperty(name, val);
      }
    }

    return services;
  }

  /**
   * Вернет ИД услуги для указанного порта в указанной realm
   *
   */
  public int getTimeService(String realm, String port){
    // A missing entry reaches Utils.parseInt as null, with -1 passed as the fallback value.
    return Utils.parseInt(getValueFromHash(time_services, realm, port), -1);
  }

  /**
   * Вернет список ИД услуг и направлений пакетов для начисления трафика
   *
   */
  public List<Traffic> getTrafficConfig(String realm, String port){
    // The result is null when no entry matches and an empty list when the entry is blank.
    // Otherwise it holds only the items that passed the checks below.
    List<Traffic> result = null;
    String trafficConfig = getValueFromHash(traffics, realm, port);
    if(trafficConfig != null){
      if(Utils.isBlankString(trafficConfig)){
        result = new ArrayList<Traffic>();
      }else{
        // Items are separated by ";" and each must be "serviceId:source", e.g. "12:RADIN;
        // 13:COLLECTOR" gives two entries. An item without exactly one colon is logged and
        // skipped.
        String[] configItems = trafficConfig.split(";");
        if(configItems != null && configItems.length > 0){
          result = new ArrayList<Traffic>(configItems.length);
          String item = null;
          String[] sidAndType = null;
          Traffic traffic = null;

          for(int i=0; i < configItems.length; i++){
            item = configItems[i].trim();
            sidAndType = item.split(":");
            if(sidAndType == null || sidAndType.length != 2){
              logger.error("wrong traffic config item: " + item);
              continue;
            }
            traffic = new Traffic();
            traffic.setServiceID(Utils.parseInt(sidAndType[0].trim(), -1));
            traffic.setTrafficSourceFromString(sidAndType[1].trim());

            // An item is kept only when its service id is above zero and its parsed source is
            // above zero; any other item is logged and dropped.
            if(traffic.getServiceID() <= 0){
              logger.error("wrong service id in traffic config:"+sidAndType[0].trim());
            }else if(traffic.getTrafficSource() <= 0){
              logger.error("wrong traffic source ( mast be RADIN | RADOUT | COLLECTOR )");
            }else{
              result.add(traffic);
            }
          }

        }
      }
    }
    return result;
  }

  /*##########  Внутренние заморочки  ##############*/
  private String getValueFromHash(Map<String,Properties> services, String realm, String port){
    String result = null;
    // A null map or null port gives null.
    if(services != null && port != null){
      if(realm == null) realm = "default";
      Properties prop = services.get(realm);
      if(prop != null){
        // A port without its own entry uses the realm's "*" entry, e.g. port "eth1" missing from
        // realm "vpn" falls back to vpn's "*" value.
        result = prop.getProperty(port);
        if(result == null){
          result = prop.getProperty("*");
        }
      }
    }else{
      return null;
    }
    return result;
  }
}
