// Stands in for the org.cityindex.ksoap2 library (no registry serves it), written from the project's calls.
package org.cityindex.ksoap2;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * A Fault read from a SOAP body: faultstring is SOAP 1.2 Reason/Text (SOAP 1.1 faultstring);
 * detail is null, or a node whose one child is the Detail (1.1 detail) element.
 */
public class SoapFault {

    public String faultstring;
    public Node detail;

    SoapFault(Element fault) {
        Element reason = child(fault, "Reason");
        faultstring = text(reason != null ? child(reason, "Text") : child(fault, "faultstring"));
        Element detailElement = child(fault, "Detail") != null ? child(fault, "Detail") : child(fault, "detail");
        if (detailElement != null) {
            detail = new Node();
            detail.addChild(Node.ELEMENT, detailElement);
        }
    }

    private static Element child(Element parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT && name.equals(parent.getElement(i).getName())) {
                return parent.getElement(i);
            }
        }
        return null;
    }

    private static String text(Element element) {
        if (element == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                text.append(element.getText(i));
            }
        }
        return text.toString();
    }
}
