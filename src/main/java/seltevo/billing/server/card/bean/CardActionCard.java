/*
 * Plain pair linking one card action id to one card id, with a getter and setter for each.
 */
package seltevo.billing.server.card.bean;

public class CardActionCard
{
    private int actionId;

    private int cardId;

    public int getActionId()
    {
        return actionId;
    }

    public void setActionId(int actionId)
    {
        this.actionId = actionId;
    }

    public int getCardId()
    {
        return cardId;
    }

    public void setCardId(int cardId)
    {
        this.cardId = cardId;
    }

}
