package seltevo.billing.server.contract.bean;

/**
 * Класс для представления некоторых карт договора.
 * 
 */
public class ContractCard
{
	/**
	 * Идентификатор договора
	 */
	public String id;
	
	/**
	 * Название договора
	 */
	public String title;
}
