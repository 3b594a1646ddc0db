/*
 * Builds a RemoteViews for a layout resource, then walks the same layout XML itself to push themed
 * attribute values into it as setter calls (background, text color, text size, image).
 * inflate(int) creates the RemoteViews and opens the parser, and inflate(XmlPullParser) finds and
 * styles the root element. rInflate then recurses through every nested element, depth by depth.
 * The shared rView field holds the one RemoteViews that all setters are recorded on, each aimed at
 * a view by its android:id. While debugMode is set, LayoutChecker logs attribute uses that, per
 * its messages, the widget host side cannot resolve.
 */
package com.garvatix.ifx.widget.inflator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.InflateException;
import android.widget.RemoteViews;

import com.garvatix.ifx.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RViewInflater {

  private final String appsNs = "com.garvatix.ifx";
  private final String androidNsAlias = "android";
  private final String androidNs = "http://schemas.android.com/apk/res/android";

  private final String TAG = getClass().getSimpleName();

  private final boolean debugMode = true;

  private final Context mContext;
  private RemoteViews rView;

  public RViewInflater(Context context) {
    mContext = context;
  }

  /**
   * The RemoteViews is created before parsing so applyAppearance has a target. The
   * try-with-resources closes the XmlResourceParser when parsing ends, also when an
   * InflateException is thrown.
   */
  public RemoteViews inflate(int layoutId) {

    rView = new RemoteViews(mContext.getPackageName(), layoutId);

    Resources res = mContext.getResources();
    try (XmlResourceParser xmlResourceParser = res.getLayout(layoutId)) {
      RemoteViews view = inflate(xmlResourceParser);
      return view;
    }
  }

  private RemoteViews inflate(XmlPullParser xmlPullParser) throws InflateException {

    // The AttributeSet reads from the parser's current position, so this one object reports each
    // element's attributes as the parser advances; rInflate relies on that when it passes attrs
    // down unchanged.
    final AttributeSet attrs = Xml.asAttributeSet(xmlPullParser);

    try {

      int type;
      while ((type = xmlPullParser.next()) != XmlPullParser.START_TAG
             && type != XmlPullParser.END_DOCUMENT) {
        // Empty loop
      }

      if (type != XmlPullParser.START_TAG) {
        throw new InflateException(xmlPullParser.getPositionDescription() + ": "
                                   + "No start tag found!");
      }

      String name = xmlPullParser.getName();

      rView = applyAppearance(attrs, name);
      rInflate(xmlPullParser, attrs);

    } catch (XmlPullParserException e) {
      // Parser and I/O failures are both rethrown as the unchecked InflateException with the
      // original as cause, so callers handle a single type.
      Log.e(TAG, "XmlPullParserException exception " + e.getMessage());
      InflateException exc = new InflateException(e.getMessage());
      exc.initCause(e);
      throw exc;
    } catch (IOException e) {

      Log.e(TAG, "IOException " + e.getMessage());
      InflateException ex = new InflateException(
          xmlPullParser.getPositionDescription() + ": " + e.getMessage());
      ex.initCause(e);
      throw ex;
    }

    return rView;
  }

  private RemoteViews applyAppearance(AttributeSet attrs, String name) {

    // Resolves the element's attributes against R.styleable.RemoteViews with the context theme, so
    // styles and ?attr references become concrete values here rather than on the host.
    TypedArray a =
        mContext.obtainStyledAttributes(attrs, R.styleable.RemoteViews);

    if (debugMode) {
      LayoutChecker checker = new LayoutChecker(name, attrs);
      checker.checkLayout();
    }

    // Setters are added only for elements that have at least one of those attributes and an
    // android:id; without an id RemoteViews has no view to target, so the values are dropped.
    if (a != null && a.getIndexCount() > 0) {

      final int id = attrs.getAttributeResourceValue(androidNs, "id", -1);
      if (id != -1) {

        int count = a.getIndexCount();
        for (int col = 0; col < count; ++col) {
          final int attr = a.getIndex(col);
          // a.getIndex gives a position in the styleable array, and each handled position maps to
          // exactly one setter; any other position is ignored.
          switch (attr) {

            case 4:
              rView.setInt(id, "setBackgroundResource",
                           a.getResourceId(attr, -1));
              break;
            case 1:
              rView.setInt(id, "setTextColor", a.getColor(attr, -1));
              break;
            case 3:
              // getDimension yields pixels while setTextSize(float) takes scaled pixels, so the
              // value is divided by scaledDensity: 36 px at a scaledDensity of 1.5 becomes 24.
              float size = a.getDimension(attr, -1);
              size = size / a.getResources().getDisplayMetrics().scaledDensity;
              rView.setFloat(id, "setTextSize", size);
              break;
            case 2:
              rView.setInt(id, "setImageResource", a.getResourceId(attr, -1));
              break;
          }
        }
      }
    }

    a.recycle();

    return rView;
  }

  private void rInflate(XmlPullParser parser, AttributeSet attrs)
      throws XmlPullParserException, IOException {
    // Depth of the element just opened; the loop stops at the END_TAG that returns to this depth,
    // or at the end of the document.
    final int startDepth = parser.getDepth();

    int type;
    while (((type = parser.next()) != XmlPullParser.END_TAG ||
            parser.getDepth() > startDepth)
           && type != XmlPullParser.END_DOCUMENT) {

      if (type == XmlPullParser.START_TAG) {
        String name = parser.getName();

        // Each child start tag is styled, then the recursive call consumes that child's subtree up
        // to its own end tag, so every element is visited once in document order.
        applyAppearance(attrs, name);
        rInflate(parser, attrs);
      }
    }
  }

  /**
   * Checks one element's attributes and only writes log messages; it never changes the
   * RemoteViews.
   */
  private class LayoutChecker {

    private final AttributeSet attrs;
    private final String elementName;
    private boolean isError = false;

    LayoutChecker(String name, AttributeSet attrs) {

      this.attrs = attrs;
      this.elementName = name;
    }

    boolean checkLayout() {

      isError = false;
      int count = attrs.getAttributeCount();
      for (int i = 0; i < count; ++i) {

        int resource = attrs.getAttributeNameResource(i);
        String name = attrs.getAttributeName(i);
        String collonsString = attrs.getAttributeValue(i);

        // A name resource of 0 means the attribute has no resource id, as with the plain style
        // attribute, whose referenced style is checked instead.
        if (resource == 0) {

          if (name != null && name.equals("style")) {
            checkAttributesInStyle();
          }
        } else {

          checkAttributesInLayout(name, resource, collonsString);
        }
      }
      return isError;
    }

    private void checkAttributesInLayout(String name, int resource,
                                         String collonsString) {

      String ns = mContext.getResources().getResourcePackageName(resource);
      // A value starting with ? is a theme attribute reference; the messages below parse the text
      // after ? as a decimal resource id.
      boolean isResourseSymbolFound =
          collonsString != null && collonsString.startsWith("?");

      if (isResourseSymbolFound) {
        if (androidNsAlias.equals(ns)) {

          Log.e(TAG, "Value type = TypedValue.TYPE_ATTRIBUTE can't be retrived" +
                     " on the WidgetHost side. Add application namespace alias" +
                     " inside layout and replace android:attributeName with" +
                     " applicationNs:attributeName. If it's in the style - override" +
                     " style and set default values to original attribute and" +
                     " value type = TypedValue.TYPE_ATTRIBUTE to custom attribute." +
                     "\n Details: " + elementName + " " + ns +
                     ":" + name + " (id = " + "0x" + Integer.toHexString(resource) + ") value " +
                     mContext.getResources()
                         .getResourceName(Integer.valueOf(collonsString.substring(1))) +
                     " type = TypedValue.TYPE_ATTRIBUTE (id = " + "0x" +
                     Integer.toHexString(Integer.valueOf(collonsString.substring(1))) + ")");
        } else if (appsNs.equals(ns) &&
                   attrs.getAttributeResourceValue(androidNs, "id", -1) == -1) {

          Log.e(TAG, "\"android:id\" attribute can't be found, ad it into" +
                     " layout or remove custom attribute. \n Details: " +
                     elementName + " " + ns + ":" + name + " (id = " + "0x" +
                     Integer.toHexString(resource) + ") value " + mContext.getResources()
                         .getResourceName(Integer.valueOf(collonsString.substring(1))) +
                     " type = TypedValue.TYPE_ATTRIBUTE (id = " + "0x" +
                     Integer.toHexString(Integer.valueOf(collonsString.substring(1))) +
                     ")");
        }
      }
    }

    private void checkAttributesInStyle() {

      int styleResource = attrs.getStyleAttribute();
      TypedArray arrInStyles =
          mContext.getResources().obtainTypedArray(styleResource);
      TypedArray arrNeedApplyed =
          mContext.obtainStyledAttributes(styleResource, R.styleable.RemoteViews);

      for (int i = 0; i < arrInStyles.length(); ++i) {

        TypedValue valueInStyle = new TypedValue();
        arrInStyles.getValue(i, valueInStyle);

        // For a TYPE_ATTRIBUTE item, data holds the referenced attribute id; it is resolved in the
        // current theme and compared with every styled RemoteViews value, and a match in any
        // column counts as overridden.
        if (valueInStyle.type == TypedValue.TYPE_ATTRIBUTE){

          boolean isOverriden = false;
          for (int c = 0; c < arrNeedApplyed.getIndexCount(); ++c) {

            TypedValue valueNeedApplyed = new TypedValue();
            arrNeedApplyed.getValue(arrNeedApplyed.getIndex(c), valueNeedApplyed);
            TypedValue valuesFromTheme = new TypedValue();
            mContext.getTheme().resolveAttribute(valueInStyle.data, valuesFromTheme, true);

            if (valuesFromTheme.data == valueNeedApplyed.data) {
              isOverriden = true;
            }
          }

          if (!isOverriden) {

            Log.w(TAG, "Check attribute " +
                       mContext.getResources().getResourceName(valueInStyle.data) +
                       " (0x" +
                       Integer.toHexString(valueInStyle.data) + ") it's possible that it wasn't overriden in style " +
                       mContext.getResources().getResourceName(styleResource) + " (0x" +
                       Integer.toHexString(styleResource) + ")");
          }
        }
      }

      arrInStyles.recycle();
      arrNeedApplyed.recycle();
    }
  }
}
