package seltevo.billing.server.card.bean;

import java.util.ArrayList;
import java.util.List;

public class RevisePayments
{
	/*платежи на нашей стороне, но отсутствуют на стороне диллера*/
	List<DPayment> list0 = new ArrayList<DPayment>();
	/*платежи на обеих сторонах*/
	List<DPayment> list1 = new ArrayList<DPayment>();
	/*платежи на стороне диллера, но отсутствуют на нашей стороне*/
	List<DPayment> list2 = new ArrayList<DPayment>();
		
	public List<DPayment> getList0() 
	{
		return list0;
	}
	public void setList0(List<DPayment> list0) 
	{
		this.list0 = list0;
	}
	public List<DPayment> getList1() 
	{
		return list1;
	}
	public void setList1(List<DPayment> list1) 
	{
		this.list1 = list1;
	}
	public List<DPayment> getList2() 
	{
		return list2;
	}
	public void setList2(List<DPayment> list2) 
	{
		this.list2 = list2;
	}
}
