/*
 * Groups the enumerations used by the news and cache types. Each one pairs its constants with an
 * integer code and a fromString lookup from the wire text. The codes run from 0 in declaration
 * order. fromString compares exact, case-sensitive strings and returns null for anything
 * unrecognised; a null argument throws NullPointerException because text.equals is called on it.
 * Where the XML value is not a valid Java identifier, an xmlValue field holds the wire form and
 * toString returns it, so for those types name() and toString() differ.
 */
package com.garvatix.ifx.wcf;

@SuppressWarnings({"unchecked" })
class Enums {
	 
  enum ST{
    Usable (0),
    Embargoed (1),
    Withheld (2),
    Canceled (3);

    /**
     * code equals ordinal() for every constant as written, but it is set explicitly, so reordering
     * the constants would not change it.
     */
    private final int code;

    private ST(int value) {
    	code = value;
	}

    public int getCode() {
      return code;
    }

    public static ST fromString(String text) {
      if (text.equals("Usable"))
        return Usable;
      else if (text.equals("Embargoed"))
        return Embargoed;
      else if (text.equals("Withheld"))
        return Withheld;
      else if (text.equals("Canceled"))
        return Canceled;
      else  return null;
    }
  }

  // UR constants carry a leading underscore because identifiers can't start with a digit. toString
  // gives back "1" to "5", and code is one lower than that digit; for example, _3 has code 2 and
  // text "3".
  enum UR{
    _1 (0, "1"),
    _2 (1, "2"),
    _3 (2, "3"),
    _4 (3, "4"),
    _5 (4, "5");

    private final int code;
	private final String xmlValue;

    private UR(int value, String xmlValue) {
    	code = value;
		this.xmlValue = xmlValue;
	}

    public int getCode() {
      return code;
    }

    public String toString() {
      return xmlValue;
    }

    /**
     * The match is against the wire digits, not the constant names, so fromString("1") returns _1
     * while fromString("_1") returns null.
     */
    public static UR fromString(String text) {
      if (text.equals("1"))
        return _1;
      else if (text.equals("2"))
        return _2;
      else if (text.equals("3"))
        return _3;
      else if (text.equals("4"))
        return _4;
      else if (text.equals("5"))
        return _5;
      else  return null;
    }
  }

  // Modifier has a single constant, so fromString accepts only the exact text "not".
  enum Modifier{
    not (0);

    private final int code;

    private Modifier(int value) {
    	code = value;
	}

    public int getCode() {
      return code;
    }

    public static Modifier fromString(String text) {
      if (text.equals("not"))
        return not;
      else  return null;
    }
  }

  enum Warning{
    StaleResponse (0),
    FailedRevalidation (1),
    Disconnected (2),
    HeuristicExpiration (3);

    private final int code;

    private Warning(int value) {
    	code = value;
	}

    public int getCode() {
      return code;
    }

    public static Warning fromString(String text) {
      if (text.equals("StaleResponse"))
        return StaleResponse;
      else if (text.equals("FailedRevalidation"))
        return FailedRevalidation;
      else if (text.equals("Disconnected"))
        return Disconnected;
      else if (text.equals("HeuristicExpiration"))
        return HeuristicExpiration;
      else  return null;
    }
  }

  enum StatusMsg{
    ACCESS_DENIED (0),
    INVALID_REQUEST (1),
    OK (2);

    private final int code;

    private StatusMsg(int value) {
    	code = value;
	}

    public int getCode() {
      return code;
    }

    public static StatusMsg fromString(String text) {
      if (text.equals("ACCESS_DENIED"))
        return ACCESS_DENIED;
      else if (text.equals("INVALID_REQUEST"))
        return INVALID_REQUEST;
      else if (text.equals("OK"))
        return OK;
      else  return null;
    }
  }

  enum CharactersType{
    /**
     * The constant name spells the hyphen of zh-Hans as _x002D_ because a hyphen can't appear in
     * an identifier; toString and fromString both use the hyphenated form.
     */
    zh_x002D_Hans (0, "zh-Hans");

    private final int code;
	private final String xmlValue;
    private CharactersType(int value, String xmlValue) {
    	code = value;
		this.xmlValue = xmlValue;
	}

    public int getCode() {
      return code;
    }

    public String toString() {
      return xmlValue;
    }

    public static CharactersType fromString(String text) {
      if (text.equals("zh-Hans"))
        return zh_x002D_Hans;
      else  return null;
    }
  }

  // Direction's constants carry the same names as the Newer and Older elements that Context reads.
  public enum Direction{
    Newer (0),
    Older (1);

    private final int code;

    private Direction(int value) {
    	code = value;
	}

    public int getCode() {
      return code;
    }

    public static Direction fromString(String text) {
      if (text.equals("Newer"))
        return Newer;
      else if (text.equals("Older"))
        return Older;
      else  return null;
    }
  }

  // Where and TY each define a constant named both with code 2; they are separate types, so the
  // names don't clash.
  enum Where{
    headline (0),
    body (1),
    both (2);

    private final int code;

    private Where(int value) {
    	code = value;
	}

    public int getCode() {
      return code;
    }

    public static Where fromString(String text) {
      if (text.equals("headline"))
        return headline;
      else if (text.equals("body"))
        return body;
      else if (text.equals("both"))
        return both;
      else  return null;
    }
  }

  enum TY{
    story (0),
    alert (1),
    both (2);

    private final int code;

    private TY(int value) {
    	code = value;
	}

    public int getCode() {
      return code;
    }

    public static TY fromString(String text) {
      if (text.equals("story"))
        return story;
      else if (text.equals("alert"))
        return alert;
      else if (text.equals("both"))
        return both;
      else  return null;
    }
  }

}//End Enums Class
