/*
 * Maps one headline record between a SOAP object and plain Java fields in both directions. The
 * constructor reads each named child of the incoming SoapObject. It accepts either a SoapPrimitive
 * whose text is parsed or a value already of the field's Java type, and leaves a field at its
 * default when the child is absent. For writing, getPropertyCount, getProperty and getPropertyInfo
 * describe the same twenty slots by index, so the name and type declared for slot N must fit the
 * value getProperty returns at N. Dates and enums travel as text: on read they are parsed through
 * Helper and the Enums lookups, on write they are formatted or converted with toString.
 */
package com.garvatix.ifx.wcf;

import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class HL extends AttributeContainer implements KvmSerializable {
    public String ID; //string
    /**
     * Starts at 0 rather than null, so a record without an RE child still writes a number; an
     * incoming RE replaces it.
     */
    public Integer RE = 0; //int
    /**
     * ST_2, UR_2 and TY_2 carry the ST, UR and TY elements (slots 2, 8 and 11), and each keeps its
     * initial value when that child is missing.
     */
    public Enums.ST ST_2 = Enums.ST.Usable; //enum
    /**
     * CT, RT and LT are parsed from text by Helper on read and formatted back to text by Helper on
     * write.
     */
    public Date CT; //dateTime
    public Date RT; //dateTime
    public Date LT; //dateTime
    public String PR; //string
    public String AT; //string
    public Enums.UR UR_2 = Enums.UR._1; //enum
    public String LN; //string
    public String HT; //string
    public Enums.TY TY_2 = Enums.TY.story; //enum
    public String PE; //string
    public String STORY_PE; //string
    public String CO; //string
    public String TO; //string
    public String NI; //string
    /**
     * Unlike RE, TN has no default, so an absent TN stays null and is written as NullSkip.
     */
    public Integer TN; //int
    public String TE; //string
    public String PD; //string

    /**
     * Leaves the declared defaults: RE 0, the three enum fields set, everything else null.
     */
    public HL() {
    }

    /**
     * A null jo gives the same defaults as the no-arg constructor; any other jo must be a
     * SoapObject, or the cast throws ClassCastException. Each block below follows one pattern:
     * only a present child is read, and a child that is neither a SoapPrimitive nor the field's
     * Java type is ignored, so the field keeps its previous value.
     */
    public HL(Object jo, ExtendedSoapSerializationEnvelope envelope) {
        if (jo == null) {
            return;
        }
        SoapObject soapObject1 = (SoapObject) (AttributeContainer) jo;

        if (soapObject1.hasProperty("ID")) {
            Object o = soapObject1.getProperty("ID");
            // getClass().equals matches SoapPrimitive exactly, so a subclass does not take this
            // branch and is tested against the field's own type instead.
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    ID = j.toString();
                }
            } else if (o != null && o instanceof String) {
                ID = (String) o;
            }
        }

        if (soapObject1.hasProperty("RE")) {
            Object o = soapObject1.getProperty("RE");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    // parseInt throws NumberFormatException on text that is not a whole decimal
                    // number, such as "12a", which aborts construction; "42" yields RE = 42.
                    RE = Integer.parseInt(j.toString());
                }
            } else if (o != null && o instanceof Integer) {
                RE = (Integer) o;
            }
        }

        if (soapObject1.hasProperty("ST")) {
            Object o = soapObject1.getProperty("ST");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    // The text is mapped onto Enums.ST, and whatever fromString returns, null
                    // included, replaces the Usable default.
                    ST_2 = Enums.ST.fromString(j.toString());
                }
            } else if (o != null && o instanceof Enums.ST) {
                ST_2 = (Enums.ST) o;
            }
        }

        if (soapObject1.hasProperty("CT")) {
            Object o = soapObject1.getProperty("CT");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    // Date text goes through Helper.ConvertFromWebService; RT and LT below use the
                    // same call, so a change there affects all three.
                    CT = Helper.ConvertFromWebService(j.toString());
                }
            } else if (o != null && o instanceof Date) {
                CT = (Date) o;
            }
        }

        if (soapObject1.hasProperty("RT")) {
            Object o = soapObject1.getProperty("RT");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    RT = Helper.ConvertFromWebService(j.toString());
                }
            } else if (o != null && o instanceof Date) {
                RT = (Date) o;
            }
        }

        if (soapObject1.hasProperty("LT")) {
            Object o = soapObject1.getProperty("LT");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    LT = Helper.ConvertFromWebService(j.toString());
                }
            } else if (o != null && o instanceof Date) {
                LT = (Date) o;
            }
        }

        if (soapObject1.hasProperty("PR")) {
            Object o = soapObject1.getProperty("PR");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    PR = j.toString();
                }
            } else if (o != null && o instanceof String) {
                PR = (String) o;
            }
        }

        if (soapObject1.hasProperty("AT")) {
            Object o = soapObject1.getProperty("AT");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    AT = j.toString();
                }
            } else if (o != null && o instanceof String) {
                AT = (String) o;
            }
        }

        if (soapObject1.hasProperty("UR")) {
            Object o = soapObject1.getProperty("UR");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    UR_2 = Enums.UR.fromString(j.toString());
                }
            } else if (o != null && o instanceof Enums.UR) {
                UR_2 = (Enums.UR) o;
            }
        }

        if (soapObject1.hasProperty("LN")) {
            Object o = soapObject1.getProperty("LN");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    LN = j.toString();
                }
            } else if (o != null && o instanceof String) {
                LN = (String) o;
            }
        }

        if (soapObject1.hasProperty("HT")) {
            Object o = soapObject1.getProperty("HT");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    HT = j.toString();
                }
            } else if (o != null && o instanceof String) {
                HT = (String) o;
            }
        }

        if (soapObject1.hasProperty("TY")) {
            Object o = soapObject1.getProperty("TY");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    // Same enum handling as ST; an absent TY keeps story.
                    TY_2 = Enums.TY.fromString(j.toString());
                }
            } else if (o != null && o instanceof Enums.TY) {
                TY_2 = (Enums.TY) o;
            }
        }

        if (soapObject1.hasProperty("PE")) {
            Object o = soapObject1.getProperty("PE");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    PE = j.toString();
                }
            } else if (o != null && o instanceof String) {
                PE = (String) o;
            }
        }

        // STORY_PE is read under the same name as the field, unlike the three enum fields.
        if (soapObject1.hasProperty("STORY_PE")) {
            Object o = soapObject1.getProperty("STORY_PE");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    STORY_PE = j.toString();
                }
            } else if (o != null && o instanceof String) {
                STORY_PE = (String) o;
            }
        }

        if (soapObject1.hasProperty("CO")) {
            Object o = soapObject1.getProperty("CO");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    CO = j.toString();
                }
            } else if (o != null && o instanceof String) {
                CO = (String) o;
            }
        }

        if (soapObject1.hasProperty("TO")) {
            Object o = soapObject1.getProperty("TO");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    TO = j.toString();
                }
            } else if (o != null && o instanceof String) {
                TO = (String) o;
            }
        }

        if (soapObject1.hasProperty("NI")) {
            Object o = soapObject1.getProperty("NI");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    NI = j.toString();
                }
            } else if (o != null && o instanceof String) {
                NI = (String) o;
            }
        }

        if (soapObject1.hasProperty("TN")) {
            Object o = soapObject1.getProperty("TN");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    // Parsed like RE, and fails the same way on non-numeric text.
                    TN = Integer.parseInt(j.toString());
                }
            } else if (o != null && o instanceof Integer) {
                TN = (Integer) o;
            }
        }

        if (soapObject1.hasProperty("TE")) {
            Object o = soapObject1.getProperty("TE");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    TE = j.toString();
                }
            } else if (o != null && o instanceof String) {
                TE = (String) o;
            }
        }

        if (soapObject1.hasProperty("PD")) {
            Object o = soapObject1.getProperty("PD");
            if (o != null && o.getClass().equals(SoapPrimitive.class)) {
                SoapPrimitive j = (SoapPrimitive) o;
                if (j.toString() != null) {
                    PD = j.toString();
                }
            } else if (o != null && o instanceof String) {
                PD = (String) o;
            }
        }
    }


    /**
     * Returns one slot's value in the order getPropertyInfo names them. Slots 0, 1, 6, 7, 9 and 10
     * return the field as is, null included, while the other slots swap a null field for
     * SoapPrimitive.NullSkip. Any index outside 0 to 19 gives null.
     */
    @Override
    public Object getProperty(int index) {
        if (index == 0) {
            return ID;
        }
        if (index == 1) {
            return RE;
        }
        if (index == 2) {
            // Enums go out as their toString text, in line with the STRING_CLASS declared for slot
            // 2; slots 8 and 11 do the same.
            return ST_2 != null ? ST_2.toString() : SoapPrimitive.NullSkip;
        }
        if (index == 3) {
            // A set CT is formatted to text with Helper.getDateTimeFormat, while a null CT becomes
            // NullSkip instead; RT and LT follow the same rule.
            return CT != null ? Helper.getDateTimeFormat().format(CT) : SoapPrimitive.NullSkip;
        }
        if (index == 4) {
            return RT != null ? Helper.getDateTimeFormat().format(RT) : SoapPrimitive.NullSkip;
        }
        if (index == 5) {
            return LT != null ? Helper.getDateTimeFormat().format(LT) : SoapPrimitive.NullSkip;
        }
        if (index == 6) {
            return PR;
        }
        if (index == 7) {
            return AT;
        }
        if (index == 8) {
            return UR_2 != null ? UR_2.toString() : SoapPrimitive.NullSkip;
        }
        if (index == 9) {
            return LN;
        }
        if (index == 10) {
            return HT;
        }
        if (index == 11) {
            return TY_2 != null ? TY_2.toString() : SoapPrimitive.NullSkip;
        }
        if (index == 12) {
            return PE != null ? PE : SoapPrimitive.NullSkip;
        }
        if (index == 13) {
            return STORY_PE != null ? STORY_PE : SoapPrimitive.NullSkip;
        }
        if (index == 14) {
            return CO != null ? CO : SoapPrimitive.NullSkip;
        }
        if (index == 15) {
            return TO != null ? TO : SoapPrimitive.NullSkip;
        }
        if (index == 16) {
            return NI != null ? NI : SoapPrimitive.NullSkip;
        }
        if (index == 17) {
            // TN stays an Integer here, in line with the INTEGER_CLASS declared for slot 17.
            return TN != null ? TN : SoapPrimitive.NullSkip;
        }
        if (index == 18) {
            return TE != null ? TE : SoapPrimitive.NullSkip;
        }
        if (index == 19) {
            return PD != null ? PD : SoapPrimitive.NullSkip;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 20;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ID";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 1) {
            // RE is one of two integer slots; TN at 17 is the other.
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "RE";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ST";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 3) {
            // Declared as a string because getProperty formats the date before returning it; RT
            // and LT likewise.
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "CT";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 4) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "RT";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 5) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "LT";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 6) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "PR";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 7) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "AT";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 8) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "UR";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 9) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "LN";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 10) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "HT";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 11) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TY";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 12) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "PE";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 13) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "STORY_PE";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 14) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "CO";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 15) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TO";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 16) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "NI";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 17) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "TN";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 18) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TE";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
        if (index == 19) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "PD";
            info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
        }
    }

    /**
     * Stores nothing, so fields are set only by the constructor or by direct assignment to the
     * public fields.
     */
    @Override
    public void setProperty(int index, Object value) {
    }

    /**
     * No text content is kept for this element; null is returned.
     */
    @Override
    public String getInnerText() {
        return null;
    }

    @Override
    public void setInnerText(String s) {
    }
}
