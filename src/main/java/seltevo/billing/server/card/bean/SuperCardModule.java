package seltevo.billing.server.card.bean;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public final class SuperCardModule {

	/**
	 * mid супер-модуля
	 */
	private int superModuleId;
	/**
	 * идентификатор служебного договора в супер-модуле
	 */
	
	private int superContractId;
	/**
	 * Id дилера на основной базе
	 */
	private int dealerId;
	/**
	 * код услуги активации
	 */
	private int activateServiceId;
	/**
	 * код услуги, которой соответсвуют платежи, собранные 
	 * с дилеров и проведенные шаблоном
	 */
	private int payServiceId;
	/**
	 * сопоставление типов оплаты: удаленный тип -> локальный тип
	 */
	private Map<Integer, Integer> paymentTypeMap = new HashMap<Integer, Integer>();
	
	private int patternId;
	
	/**
	 * Суперсетап на модуле с супердилером
	 */
	private DefaultServerSetup superSetup;

	public int getActivateServiceId() {
		return activateServiceId;
	}

	public void setActivateServiceId(int activateServiceId) {
		this.activateServiceId = activateServiceId;
	}

	public int getDealerId() {
		return dealerId;
	}

	public void setDealerId(int dealerId) {
		this.dealerId = dealerId;
	}

	/**
	 * @return payServiceId
	 */
	public int getPayServiceId() {
		return payServiceId;
	}

	/**
	 * @param payServiceId устанавливаемый payServiceId
	 */
	public void setPayServiceId(int payServiceId) {
		this.payServiceId = payServiceId;
	}

	public int getSuperContractId() {
		return superContractId;
	}

	public void setSuperContractId(int superContractId) {
		this.superContractId = superContractId;
	}

	public int getSuperModuleId() {
		return superModuleId;
	}

	public void setSuperModuleId(int superModuleId) {
		this.superModuleId = superModuleId;
	}

	public DefaultServerSetup getSuperSetup() {
		return superSetup;
	}

	public void setSuperSetup(DefaultServerSetup superSetup) {
		this.superSetup = superSetup;
	}

	public void addToPaymentTypeMap(int typeRemote, int typeLocal) {
		this.paymentTypeMap.put(typeRemote, typeLocal);
	}

	public Map<Integer, Integer> getPaymentTypeMap() {
		return paymentTypeMap;
	}

	public int getPatternId() {
		return patternId;
	}

	public void setPatternId(int patternId) {
		this.patternId = patternId;
	}

}
