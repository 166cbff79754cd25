/*
 * Carries a request for a contract's card list. The constructor keeps the caller's list itself,
 * handlers append cards through addCard, and the caller reads the filled list back from
 * getCardList.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractCard;

import java.util.List;

public class GetContractCardsList extends Event {
	private List<ContractCard> cardList;

	public GetContractCardsList(int userId, int cid, List<ContractCard> startList) {
		this.userId = userId;
		typeId = KernelEventNumbers.GET_CONTRACT_CARDS_EVENT;
		moduleId = 0;
		cardList = startList;
		contractId = cid;
	}

	public List<ContractCard> getCardList() {
		return cardList;
	}

	public void addCard(String id, String title) {
		ContractCard card = new ContractCard();
		card.id = id;
		card.title = title;
		// Appends to the list given to the constructor, so a null start list makes this call
		// throw.
		cardList.add(card);
	}
}
