/*
 * Filter node that passes a tariff request to its children only when the request's "level" is in
 * the configured levels, or always when none are configured. A response marker keyed by the
 * parent's id stops later filters under the same parent once one has accepted. A "reset" action
 * bypasses both the level check and the marker.
 */
package seltevo.billing.server.dialup.tariff;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

public class LevelFilterTariffTreeNode extends DefaultTariffTreeNode{
  private Set<Integer> levelSet = new HashSet<Integer>();

  public void init(String data, int deep, int nodeID) {
    super.init(data, deep, nodeID);
    Map<String,String> values = getDataInHash();
    levelSet = Utils.stringToIntegerSet(values.get("levels"));
  }

  public void processRequest(TariffRequest request) {
    String action = (String)request.getRequestParam("action");
    Integer level = (Integer)request.getRequestParam("level");
    // Example: a parent with id 7 gives the key "l_f_a_7", which is shared by every filter under
    // that parent.
    String paramName = new StringBuilder("l_f_a_").append(_parent.getId()).toString();
    String timeFilterAccepted = (String)request.getResponseParam(paramName);
    if(action != null && action.equals("reset")){
      // Проходим дальше
      processForChilds(request);
    } else if(timeFilterAccepted == null && (levelSet.size() == 0 || levelSet.contains(level))){
      processForChilds(request);
      request.setResponseParam(paramName, "true");
    }
  }
}
