package com.sellaza.lux;

/**
 * A card of the deck: the code of a country (-1 for a wildcard) and a symbol
 * (0, 1 or 2; 3 is the wildcard's symbol). Three cards of one symbol, or of three
 * different symbols, make a set; a wildcard stands for any symbol.
 */
public class Card
{
	private static final int WILDCARD = 3;

	private int code;
	private int symbol;

	public Card(int newCode, int newSymbol)
	{
		code = newCode;
		symbol = newSymbol;
	}

	/**
	 * Reads a card back from its toString() form ("code,symbol"), as saved games hold it.
	 */
	public Card(String cardString)
	{
		int comma = cardString.indexOf(',');
		code = Integer.parseInt(cardString.substring(0, comma).trim());
		symbol = Integer.parseInt(cardString.substring(comma + 1).trim());
	}

	public int getCode()
	{
		return code;
	}

	public int getSymbol()
	{
		return symbol;
	}

	public static boolean isASet(Card card1, Card card2, Card card3)
	{
		if (card1 == null || card2 == null || card3 == null)
			return false;
		if (card1 == card2 || card2 == card3 || card1 == card3)
			return false;

		int s1 = card1.getSymbol(), s2 = card2.getSymbol(), s3 = card3.getSymbol();
		if (s1 == WILDCARD || s2 == WILDCARD || s3 == WILDCARD)
			return true;
		if (s1 == s2 && s2 == s3)
			return true;
		return (s1 != s2 && s2 != s3 && s1 != s3);
	}

	public static boolean containsASet(Card[] cards)
	{
		return getBestSet(cards, -1, null) != null;
	}

	/**
	 * The set to cash from these cards: the one that spends the fewest wildcards and, of those,
	 * holds the most countries the player owns (each of those gives two armies on the country).
	 * Null when the cards hold no set.
	 */
	public static Card[] getBestSet(Card[] cards, int player, Country[] countries)
	{
		if (cards == null)
			return null;

		Card[] best = null;
		int bestScore = Integer.MIN_VALUE;
		for (int i = 0; i < cards.length; i++)
			for (int j = i + 1; j < cards.length; j++)
				for (int k = j + 1; k < cards.length; k++)
				{
					if (!isASet(cards[i], cards[j], cards[k]))
						continue;

					int score = 0;
					Card[] set = { cards[i], cards[j], cards[k] };
					for (int c = 0; c < 3; c++)
					{
						if (set[c].getSymbol() == WILDCARD)
							score -= 10;
						else if (countries != null && set[c].getCode() >= 0 && set[c].getCode() < countries.length
								&& countries[set[c].getCode()].getOwner() == player)
							score++;
					}
					if (score > bestScore)
					{
						bestScore = score;
						best = set;
					}
				}
		return best;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof Card))
			return false;
		return ((Card) other).code == code && ((Card) other).symbol == symbol;
	}

	public int hashCode()
	{
		return code * 4 + symbol;
	}

	public String toString()
	{
		return code + "," + symbol;
	}
}
