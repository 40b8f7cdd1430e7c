package com.garbevia.bestring.datamodel;

import java.util.ArrayList;

/**
 * Cards the server reported as declined, refreshed by DeclinedCardListService.
 */
public class DeclinedCardList {
	private ArrayList<CardIdentifier> declinedCards = new ArrayList<CardIdentifier>();

	public void emptyDeclinedCardList() {
		declinedCards.clear();
	}

	public void addDeclinedCard(CardIdentifier card) {
		declinedCards.add(card);
	}

	/**
	 * Matches the encrypted card number text; the encryption is deterministic, so equal numbers
	 * give equal text.
	 */
	public boolean hasCardBeenDeclined(EncryptedPaymentData epd) {
		String encCardNumber = epd.getEncryptedCardNumberAsString();
		// A payment with no encrypted number is never reported as declined.
		if (encCardNumber == null)
			return false;

		for (CardIdentifier card : declinedCards) {
			// equals is called on the payment's text, so a declined entry with a null number
			// simply does not match.
			if (encCardNumber.equals(card.getCardNumber()))
				return true;
		}
		return false;
	}
}
