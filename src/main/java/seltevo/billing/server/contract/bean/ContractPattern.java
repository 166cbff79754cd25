/*
 * Holds the settings of a contract template, such as its title, default limit, group bit mask,
 * balance mode, status, an XML document and several lists of ids. It has no logic of its own:
 * every field is read and written through plain getters and setters, and no value is checked or
 * converted.
 */
package seltevo.billing.server.contract.bean;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The list fields start as empty ArrayLists, so their getters return an empty list rather than
 * null until a setter is given null.
 */
public class ContractPattern {
	
	private int ID;
	
    /**
     ** Название шаблона
     **/
	private String title;
	
    /**
     ** Лимит по счету по умолчанию
     **/
	private float closesumma;
	
    /**
     ** Битовая маска групп договоров
     **/
	private long groups;
	
	/**
	 ** режим расчета баланса
	 **/
	private int mode;
	
    /**
     ** Группы параметров
     **/
	private int paramsGroupID;
    
	/**
     ** Фирма
     **/
	private int firmID;
    
	/**
     ** Шаблоны закрытия
     **/
	private int fc;
    
	/**
     ** Время хранения архивного договора
     **/
	private int daysToLive;
	
	/**
	**Список id скриптов при создании договора
	**/
	private List<Integer> scriptList= new ArrayList<Integer>();
	
	/**
	* Название паттерна генерации номера договора
	*/
	private String namePattern;
	
	/**
	 * Список услуг
	 */
	private List<String> serviceList = new ArrayList<String>();
	
    /**
     ** Списки тарифных планов
     **/
	private List<String> tariffPlanList=new ArrayList<String>();
	
    /**
     ** Списки групп тарифных планов
     **/
	private List<Integer> tariffGroupList=new ArrayList<Integer>();
	
	/**
	 * Данные шаблона
	 */
	private Document data;
	
	/**
	 * ID объекта
	 */
	private int patternID;
	
	/**
	 * статус договора
	 */
	private int status;
	 
	/**
	 * Список id модулей
	 */
	private List<String> moduleList = new ArrayList<String>();

	/**
	 * Битовый набор добавляемых объектов
	 */
	private String objectString;
	
	/**
	 * Getters return the live list and setters keep the caller's list itself, so changes made
	 * through either reference alter this pattern.
	 */
	public List<String> getModuleList() {
		return moduleList;
	}
	public void setModuleList(List<String> moduleList) {
		this.moduleList = moduleList;
	}
	public int getPatternID() {
		return patternID;
	}
	public void setPatternID(int patternID) {
		this.patternID = patternID;
	}
	/**
	 * ID and patternID are two separate fields with their own accessors; setting one does not
	 * change the other.
	 */
	public void setID(int iD) {
		ID = iD;
	}
	public int getID() {
		return ID;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * The default limit is kept as a float; passing it to Contract.setLimit(float) turns it into a
	 * BigDecimal holding the exact binary value, so 0.1f becomes 0.100000001490116119384765625
	 * rather than 0.1.
	 */
	public void setClosesumma(float closesumma) {
		this.closesumma = closesumma;
	}
	public void setTariffPlanList(List<String> value) {
		this.tariffPlanList = value;
	}
	public void setGroups(long groups) {
		this.groups = groups;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setParamsGroupID(int paramsGroupID) {
		this.paramsGroupID = paramsGroupID;
	}
	
	@Deprecated
	public void setFirmID(int firmID) {
		this.firmID = firmID;
	}
	public void setFc(int fc) {
		this.fc = fc;
	}
	public void setDaysToLive(int daysToLive) {
		this.daysToLive = daysToLive;
	}
	public void setTariffGroupList(List<Integer> value) {
		this.tariffGroupList = value;
	}
	
	public void setServiceList(List<String> serviceList) {
		this.serviceList = serviceList;
	}
	
	public String getTitle() {
		return title;
	}
	public float getClosesumma() {
		return closesumma;
	}
	public List<String> getTariffPlanList() {
		return tariffPlanList;
	}
	public long getGroups() {
		return groups;
	}
	public int getMode() {
		return mode;
	}
	public int getParamsGroupID() {
		return paramsGroupID;
	}
	
	@Deprecated
	public int getFirmID() {
		return firmID;
	}
	public int getFc() {
		return fc;
	}
	public int getDaysToLive() {
		return daysToLive;
	}
	public List<Integer> getTariffGroupList() {
		return tariffGroupList;
	}
	public List<String> getServiceList() {
		return serviceList;
	}
	public String getNamePattern() {
		return namePattern;
	}
	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}
	/**
	 * The Document is stored by reference, so edits made to it after setData are seen through
	 * getData.
	 */
	public Document getData() {
		return data;
	}
	public void setData(Document data) {
		this.data = data;
	}
	public List<Integer> getScriptList() {
		return scriptList;
	}
	public void setScriptList(List<Integer> scriptID) {
		this.scriptList = scriptID;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * The object set is kept as a plain String; this class does not parse or check it.
	 */
	public void setObjectString(String objectString) {
		this.objectString = objectString;
	}
	public String getObjectString() {
		return objectString;
	}
	
}
