/*
 * Serializable holder for one link between a contract and a tariff plan, valid from date1 to
 * date2. It also carries a position, a comment, entityMid and entityId values, and the id of the
 * contract tariff it was replaced from. It has no logic, only a getter and a setter per field.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Тариф контракта. Описывает связку между тар. планом и контрактом.
 */
public class ContractTariff implements Serializable {

    private int ID;
    private int contractID;
    private int tariffPlanID;
    /**
     * Both bounds are stored as the Calendar objects passed in, and the getters return those same
     * objects, so changing a returned Calendar changes this tariff.
     */
    private Calendar date1;
    private Calendar date2;
    /**
     * Starts as an empty string, so getComment returns non-null until null is set.
     */
    private String comment = "";
    private int pos;

    private int entityMid;
    private int entityId;

    private int replacedFromContractTariffId;

    public int getEntityMid() {
        return entityMid;
    }

    public void setEntityMid(int entityMid) {
        this.entityMid = entityMid;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getContractID() {
        return contractID;
    }

    public void setContractID(int contractID) {
        this.contractID = contractID;
    }

    public void setTariffPlanID(int tariffPlanID) {
        this.tariffPlanID = tariffPlanID;
    }

    public void setDate2(Calendar date2) {
        this.date2 = date2;
    }

    public void setDate1(Calendar date1) {
        this.date1 = date1;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public Calendar getDate1() {
        return date1;
    }

    public Calendar getDate2() {
        return date2;
    }

    public int getTariffPlanID() {
        return tariffPlanID;
    }

    public String getComment() {
        return comment;
    }

    public int getID() {
        return ID;
    }

	public int getReplacedFromContractTariffId() {
		return replacedFromContractTariffId;
	}

	public void setReplacedFromContractTariffId(int replacedFromContractTariffId) {
		this.replacedFromContractTariffId = replacedFromContractTariffId;
	}
}
