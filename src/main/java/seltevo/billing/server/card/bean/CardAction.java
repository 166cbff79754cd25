/*
 * A mutable holder for one card action: its type, time, dealer, card count, card total and cost.
 * It is only read and written through its accessors.
 */
package seltevo.billing.server.card.bean;

import java.util.Calendar;

/**
 * Действие с картами (строка card_action_<mid>): выдача дилеру, активация, блокировка...
 * Новое действие имеет id <= 0.
 */
public class CardAction
{
	private int id;
	private int type;
	/**
	 * Null until set; nothing here fills it with a default.
	 */
	private Calendar time;
	private int dealerId;
	private String dealerTitle;
	/**
	 * cardCount and cardSumma describe the batch of cards the action covers; cost is a separate
	 * amount.
	 */
	private int cardCount;
	/**
	 * Amounts are stored as float.
	 */
	private float cardSumma;
	private float cost;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public Calendar getTime()
	{
		return time;
	}

	public void setTime( Calendar time )
	{
		this.time = time;
	}

	public int getDealerId()
	{
		return dealerId;
	}

	public void setDealerId( int dealerId )
	{
		this.dealerId = dealerId;
	}

	public void setDealerTitle( String dealerTitle )
	{
		this.dealerTitle = dealerTitle;
	}

	public int getCardCount()
	{
		return cardCount;
	}

	public void setCardCount( int cardCount )
	{
		this.cardCount = cardCount;
	}

	public float getCardSumma()
	{
		return cardSumma;
	}

	public void setCardSumma( float cardSumma )
	{
		this.cardSumma = cardSumma;
	}

	public float getCost()
	{
		return cost;
	}

	public void setCost( float cost )
	{
		this.cost = cost;
	}
}
