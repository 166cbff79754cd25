/*
 * Tree node that adds its configured attribute set id to a shared Set<Integer> kept in the
 * request's "attr_set" response parameter. init must run first to read set_id and the override
 * flag from the node data. Each node reached during processing adds its own id to that set.
 */
package seltevo.billing.server.dialup.tariff;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

public class AttributeSetTariffTreeNode extends DefaultTariffTreeNode{

  private int setId;
  private boolean override;

  public void init(String data, int deep, int nodeId){
    super.init(data, deep, nodeId);
    Map<String, String> dataHash = getDataInHash();
    setId = Utils.parseInt(dataHash.get("set_id"));
    override = Utils.parseBoolean(dataHash.get("override"), false);
  }

  @Override
  public void processRequest(TariffRequest request) {
    Set<Integer> attrSet = (Set<Integer>) request.getResponseParam("attr_set");

    // With override on, the reference is dropped, so the block below publishes a new set and the
    // ids added by earlier nodes are discarded.
    if(override) attrSet = null;

    if(attrSet == null){
      attrSet = new HashSet<Integer>(8);
      request.setResponseParam("attr_set", attrSet);
    }

    attrSet.add(setId);
  }
}
