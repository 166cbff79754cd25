/*
 * Tariff node that describes a zone and what entering it triggers: a disconnect or CoA action, an
 * optional payment and an event name. init parses these settings from the node data.
 * processRequest registers the node under its zone set name in the request's "dialupTariffZoneMap"
 * response map, and the getters expose the parsed settings.
 */
package seltevo.billing.server.dialup.tariff;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Создание тарифных зон
 */

public class TariffZoneTariffTreeNode extends DefaultTariffTreeNode{  
  public static final int ACTION_NOTHING = 0; 
  public static final int ACTION_DISCONNECT = 1; 
  public static final int ACTION_CoA = 2; 
  
  private String zoneSet = "";
  // Тарифная зона
  private String zone;
  // Действия, выполняемые при переходе в данную зону
  private int action;

  private boolean addPayment;
  private int paymentType;
  private float paymentSum;
  private String eventName;



  public void init(String data, int deep, int nodeId){
    super.init(data, deep, nodeId);
    Map<String, String> dataHash = getDataInHash();
    zone = dataHash.get("zone");

    // A missing zone becomes empty so the split below never runs on null.
    if(zone == null) zone = "";

    // Зона (возможно с именем набора)
    String[] params = zone.split(":", 2);
    // Only a "set:zone" value fills zoneSet, e.g. "night:z1" gives "night". A plain zone leaves
    // zoneSet empty, and the limit of 2 keeps any further colons in the zone part.
    if(params.length == 2) zoneSet =  params[0];

    // The "disconnect" value is an action code checked against ACTION_DISCONNECT and ACTION_CoA.
    // Any other code triggers neither.
    action = Utils.parseInt(dataHash.get("disconnect"));

    addPayment = "1".equals(dataHash.get("addPayment"));
    paymentType = Utils.parseInt(dataHash.get("paymentType"), 0);
    paymentSum = Utils.parseFloat(dataHash.get("paymentSum"), 0.0f);

    eventName = dataHash.get("eventName");

    // A zero or negative sum turns the payment off even when addPayment was given as "1".
    if(paymentSum <= 0) addPayment = false;
  }

  @SuppressWarnings("unchecked")
  public void processRequest(TariffRequest request) {
    Map<String, TariffZoneTariffTreeNode> map = (Map<String, TariffZoneTariffTreeNode>) request.getResponseParam("dialupTariffZoneMap");
    if(map == null){
      request.setResponseParam("dialupTariffZoneMap", map = new HashMap<String, TariffZoneTariffTreeNode>(4));
    }
    // Nodes with the same zone set overwrite each other, so the last one processed is kept for
    // that set.
    map.put(this.zoneSet, this);
  }

  public boolean isAddPayment() {
    return addPayment;
  }

  public boolean needDisconnect(){
    if(action == ACTION_DISCONNECT) return true;
    return false;
  }

  public boolean needCoA(){
    if(action == ACTION_CoA) return true;
    return false; 
  }
  
  public float getPaymentSum() {
    return paymentSum;
  }

  public int getPaymentType() {
    return paymentType;
  }

  public String getZone() {
    return zone;
  }

  public String getZoneSet() {
    return zoneSet;
  }

  public String getEventName() {
    return eventName;
  }

  public String toString() {
    return zone;
  }
}
