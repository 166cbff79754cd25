package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.model.Id;

/**
 * Объект для представления базовой информации о договоре.
 */
public class Contract 
	extends Id 
	implements Serializable, Comparable<Contract>
{
    /**
     * Only 1 is treated as debit, in toString; any other value, not just 0, prints as CREDIT.
     */
    public static final int CREDIT_BALANCE_MODE = 0;
    public static final int DEBET_BALANCE_MODE = 1;
    
    /**
     * isSuper, isIndepend and isSub test these exact values, so a negative superId other than -1
     * matches none of them.
     */
    public static final int IS_SUPER=-1;
    public static final int IS_INDEPENDENT = 0;
    
    /**
     * Идентификатор договора
     */
    private int id = -1;
    
    /**
     * Статус
     */
    private int status;
    
    /**
     * Дата установки текущего статуса
     */
    private Calendar statusDate;
    
    /**
     * superId=-1 - основной, 0 - независимый, больше 0 - субдоговор
     */
    private int superId;
    
	/**
	 * getSubList and getDependSubList read this one field, and both setters write it, so either
	 * name reaches the same value.
	 */
	private String dependSubList;
	
    /**
     * subMode=1 - не зависит от родительского
     * subMode=0 - зависит от родительского
     */
	private int subMode;
    
    /**
     * Режим контракта:
     * <ul>
     * <li>0 - расходный (кредитовый)</li>
     * <li>1 - дебетовый (приходный)</li>
     * </ul>
     */
    private int balanceMode = 0;
    
    private TariffTreeSet tts;
    
    private ContractTariffOptionList tariffOptions;
 
    /**
     * Название договора
     */
    private String title = null;
    
    /**
     * Пароль
     */
    private String pswd = null;
    
    /**
     * Лимит
     */
    private BigDecimal limit;
    
    /**
     * Группы (битовая маска)
     */
    private long groups = 0;
    
    /**
     * ID фирмы, к которой договор относится
     */
    private int firmID;
    
    /**
     * ID группы параметров
     */
    private int paramGroup;
    
    /**
     * Шаблон закрытия
     */
    private int fc;
    
    /**
     * Дата создания договора
     */
    private Date date1;
    
    /**
     * Дата закрытия договора
     */
    private Date date2;
    
    /**
     * Комментарий
     */
    private String comment;
    
    /**
     * Признак удаленности
     */
    private int del;
    
    /**
     * Stays 0 until setTitlePatternId is called.
     */
    private int titlePatternId = 0;

    public int getTitlePatternId() {
		return titlePatternId;
	}

	public void setTitlePatternId(int id) {
		this.titlePatternId = id;
	}

	/**
     * Возвращает идентификатор договора
     * 
     * @return идентификатор договора
     */
    @Deprecated
    public int getID()
    {
        // Reads the id kept by Id, not the private id field of this class.
        return getId();
    }
    
    /**
     * Устанавливает идентификатор договора
     * 
     * @param id идентификатор договора
     */
    @Deprecated
    public void setID(int id)
    {
        // Writes the id kept by Id; the private id field of this class is left unchanged.
        setId(id);
    }
    
    /**
     * Устанавливает режим счета
     * 
     * @param balanceMode идентификатор режима
     */
    public void setBalanceMode(int balanceMode)
    {
        this.balanceMode = balanceMode; 
    }
    
    /**
     * Возвращает режим счета
     * 
     * @return режим счета
     */
    public int getBalanceMode()
    {
        return balanceMode;
    }
    
    /**
     * Возвращает заголовок договора
     * 
     * @return заголовок договора
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Устанавливает заголовок договора
     * 
     * @param title заголовок договора
     */
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    /**
     * Возвращает лимит
     * 
     * @return лимит
     */
    @Deprecated
    public float getLimit()
    {
		// The limit must be set first, or this throws NullPointerException; converting to float
		// can also drop digits that the BigDecimal keeps.
		return limit.floatValue();
    }
    
    /**
     * Возвращает лимит
     * 
     * @return лимит
     */
    public BigDecimal getBalanceLimit()
    {
		// Returns the stored reference, which is null until one of the limit setters is called.
		return limit;
    }
    
    /**
     * Устанавливает лимит
     * 
     * @param limit лимит
     */
    @Deprecated
    public void setLimit(float limit)
    {
        // new BigDecimal(float) keeps the float's exact binary value: setLimit(0.1f) stores
        // 0.100000001490116119384765625, not 0.1.
        this.limit = new BigDecimal(limit);
    }
    
    /**
     * Устанавливает лимит
     * 
     * @param limit лимит
     */
    public void setBalanceLimit(BigDecimal limit)
    {
        this.limit = limit;
    }
    
    public TariffTreeSet getTts()
    {
        return tts;
    }
    
    public void setTts(TariffTreeSet tts)
    {
        this.tts = tts;
    }
    
    public ContractTariffOptionList getTariffOptions()
    {
        return tariffOptions;
    }
    
    public void setTariffOptions(ContractTariffOptionList tariffOptions)
    {
        this.tariffOptions = tariffOptions;
    }
    
    /**
     * Возвращает остаток лимита договора
     * 
     * @param con соединение с базой
     * @param time дата и время
     * @return остаток лимита договора
     */
    @Deprecated
    public float getBalanceRest(Connection con, Calendar time)
    {
        // The rest is balance minus limit: a balance of 100 with a limit of -50 gives 150. Both
        // values are rounded to float first; the limit must be set, and each call builds a
        // BalanceUtils on the caller's connection.
        return new BalanceUtils(con).getBalance(time.getTime(), getID()).floatValue() - getBalanceLimit().floatValue();
    }
    
    /**
     * Возвращает остаток лимита договора
     * 
     * @param con соединение с базой
     * @param time дата и время
     * @return остаток лимита договора
     */
    @Deprecated
    public BigDecimal getBalanceRest(Connection con, Date time)
    {
        // Same balance minus limit as the float version, but kept exact in BigDecimal; a null
        // limit makes subtract throw.
        return new BalanceUtils(con).getBalance(time, getID())
        	.subtract(getBalanceLimit());
    }
    
    /**
     * Возвращает битовую карту групп, к которым принадлежит договор
     * 
     * @return битовая карта групп
     */
    public long getGroups()
    {
        return groups;
    }
    
    /**
     * Устанавливает битовую карту групп, к которым принадлежит договор
     * 
     * @param groups битовая карта групп
     */
    public void setGroups(long groups)
    {
        this.groups = groups;
    }
    
    /**
     * Возвращает идентификатор фирмы
     * 
     * @return идентификатор фирмы
     */
    @Deprecated
    public int getFirmID()
    {
        return firmID;
    }

    /**
     * Возвращает идентификатор группы параметров
     * 
     * @return идентификатор группы параметров
     */
	public int getParamGroup() 
	{
		return paramGroup;
	}
	
    /**
     * Возвращает идентификатор шаблона закрытия договора
     * 
     * @return идентификатор шаблона закрытия договора
     */
	public int getFc() 
	{
		return fc;
	}
	
    /**
     * Возвращает дату создания договора
     * 
     * @return дата создания договора
     */
	@Deprecated
	public Calendar getDate1() 
	{
		// Converts on every call from the Date kept by setDateFrom or setDate1, so both APIs stay
		// in step.
		return TimeUtils.convertDateToCalendar(date1);
	}
	
    /**
     * Возвращает дату окончания действия договора
     * 
     * @return дата окончания действия договора
     */
	@Deprecated
	public Calendar getDate2() 
	{
		return TimeUtils.convertDateToCalendar(date2);
	}
	
    /**
     * Возвращает дату создания договора
     * 
     * @return дата создания договора
     */
	public Date getDateFrom() 
	{
		return date1;
	}
	
    /**
     * Возвращает дату окончания действия договора
     * 
     * @return дата окончания действия договора
     */
	public Date getDateTo() 
	{
		return date2;
	}
	
    /**
     * Возвращает признак удаленности
     * 
     * @return признак удаленности
     */
	public int getDel() 
	{
		return del;
	}
	
    /**
     * Возвращает комментарий к договору
     * 
     * @return комментарий к договору
     */
	public String getComment() 
	{
		return comment;
	}
	
    /**
     * Возвращает пароль к договору
     * 
     * @return пароль к договору
     */
	public String getPswd() 
	{
		return pswd;
	}
	
	@Deprecated
	public void setFirmID(int firmID) 
	{
		this.firmID = firmID;
	}
	
	public void setParamGroup(int paramGroup) 
	{
		this.paramGroup = paramGroup;
	}
	
	public void setFc(int fc) 
	{
		this.fc = fc;
	}
	
	@Deprecated
	public void setDate1(Calendar date1) 
	{
		// Stores the value as a Date, so getDateFrom sees what was set here.
		this.date1 = TimeUtils.convertCalendarToDate(date1);
	}
	
	@Deprecated
	public void setDate2(Calendar date2) 
	{
		this.date2 = TimeUtils.convertCalendarToDate(date2);
	}
	
	public void setDateFrom(Date date1)
	{
		this.date1 = date1;
	}
	
	public void setDateTo(Date date2)
	{
		this.date2 = date2;
	}
	
	public void setComment(String comment) 
	{
		this.comment = comment;
	}

	public void setDel(int del) 
	{
		this.del = del;
	}
	
	public void setPswd(String pswd) 
	{
		this.pswd = pswd;
	}
	
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer(40);
		result.append("Contract: ");
		result.append(title);
		result.append("; limit: ");
		result.append(limit);
		result.append("; mode: ");
		result.append(balanceMode == DEBET_BALANCE_MODE ? "DEBET" : "CREDIT");
		
		return result.toString();
	}

	public int getSuperId() {
		return superId;
	}

	public void setSuperId(int superId) {
		this.superId = superId;
	}
	
	@Deprecated
	public String getSubList()
	{
		return dependSubList;
	}
	
	public String getDependSubList() {
		return dependSubList;
	}

	public void setDependSubList(String subList)
	{
		this.dependSubList = subList;
	}
	
	@Deprecated
	public void setSubList(String subList){
		this.dependSubList=subList;
	}
	
	public boolean isIndepend()
	{
		if(superId==IS_INDEPENDENT) return true;
		return false;
	}
	
	public boolean isSuper()
	{
		if(superId==IS_SUPER) return true;
		return false;
	}
	
	public boolean isSub()
	{
		if(superId>0) return true;
		return false;
	}

	public boolean isDependSub() {
		
		// superId must be positive; subMode 0 means dependent, and any subMode other than 0 or 1
		// makes both this and isIndependSub false.
		if(superId>0 && subMode==0) return true;
		return false;
	}
	
	public boolean isIndependSub() {
		
		if(superId>0 && subMode==1) return true;
		return false;
	}
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Calendar getStatusDate() {
		return statusDate;
	}

	public void setStatusDate(Calendar statusDate) {
		this.statusDate = statusDate;
	}

	public int getSubMode() {
		return subMode;
	}

	public void setSubMode(int subMode) {
		this.subMode = subMode;
	}
		
	/**
	 * Договор может быть открыт только из статусов 3 и 2.
	 */
	public boolean statusMayBeOpen()
	{
		// Opening is allowed from statuses 3 and 2 only; statusServiceClosed also includes 4, so
		// status 4 closes services but cannot be reopened through this check.
		if(status==3 || status==2)
			return true;
		
		return false;
	}
	
	/**
	 * Услуги закрыты в статусах 3, 2 и 4.
	 */
	public boolean statusServiceClosed()
	{
		if(status==3 || status==2 || status==4)
			return true;
		
		return false;
	}
	public boolean statusMayByOpenInModule()
	{
		// Only status 0 passes, which is separate from the statuses accepted by statusMayBeOpen.
		if(status==0)
			return true;
		
		return false;
	}
	
	@Override
	public int compareTo(Contract o) {
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Contract)
			if(((Contract)obj).getID()==getId())
				return true;
		
		return false;
	}
	
	
}
