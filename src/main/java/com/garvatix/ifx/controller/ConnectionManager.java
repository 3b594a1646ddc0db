/*
 * Loads the connection definitions declared in the R.xml.connections resource and hands them out
 * as copies through a lazily created singleton. init must run before lookups return anything. Each
 * init call clears the list and reparses every connection element, reading each attribute either
 * as a string resource reference or as literal text. Connection is an inner class, so its
 * instances need an enclosing manager, and the static factories take that manager from the
 * singleton.
 */
package com.garvatix.ifx.controller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.garvatix.ifx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The connection manager defines URLs which can be used for connection in application.
 * And keep information about other predefined connection names.
 * 
 */
public class ConnectionManager {
	private static final String CONNECTION_ATTRIBUTE_LABEL = "label";

	private static final String CONNECTION_ATTRIBUTE_NAME = "name";

	private static final String CONNECTION_ATTRIBUTE_GCM_REGISTER_URL = "gcm_register_url";

	private static final String CONNECTION_ATTRIBUTE_STREAMING_URL = "streaming_url";

	private static final String CONNECTION_ATTRIBUTE_TRADING_DMA_URL = "trading_dma_url";

	private static final String CONNECTION_ATTRIBUTE_TRADING_URL = "trading_url";

	private static final String CONNECTION_ATTRIBUTE_TYPE = "type";

	private static final String CONNECTION_ELEMENT = "connection";

	/**
	 * Returned by every Connection URL getter in place of an empty or null URL, so callers compare
	 * against this value instead of testing for null.
	 */
	public static final String INVALID_URL = "invalid";

	private static final String CUSTOM_LABEL = "custom";

	private static ConnectionManager mInstance = null;

	/**
	 * A null namespace makes every attribute lookup match unprefixed attribute names in the XML.
	 */
	private static final String namespace = null;

	/**
	 * Iteration over a CopyOnWriteArrayList walks a snapshot, so reads in getConnections and
	 * getConnection do not throw ConcurrentModificationException while init clears and refills the
	 * list.
	 */
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

	public static synchronized ConnectionManager getInstance() {
		if (mInstance == null) {
			mInstance = new ConnectionManager();
		}
		return mInstance;
	}

	static Connection createEmptyConnection() {
		return getInstance().new Connection();
	}

	/**
	 * Name, label and type are all set to "custom". tradingDmaUrl stays empty, so getTradingDmaUrl
	 * returns INVALID_URL. labelId stays 0, so getLabel(Context) returns the plain label.
	 */
	public static Connection createCustomConnection(String tradingUrl,
			String streamingUrl, String gcmRegisterUrl) {
		return createConnection(CUSTOM_LABEL, CUSTOM_LABEL, CUSTOM_LABEL, tradingUrl,
				streamingUrl, gcmRegisterUrl);
	}

	private static Connection createConnection(String name, String label, String type,
			String tradingUrl, String streamingUrl, String gcmRegisterUrl) {
		Connection result = createEmptyConnection();
		result.name = name;
		result.label = label;
		result.type = type;
		result.tradingUrl = tradingUrl;
		result.streamingUrl = streamingUrl;
		result.gcmRegisterUrl = gcmRegisterUrl;

		return result;
	}

	public void init(Context context) throws XmlPullParserException, IOException {
		// Clearing first means a null context or null resources leaves no connections, not the
		// previous set.
		connections.clear();

		if (context == null) {
			return;
		}

		Resources res = context.getResources();

		if (res == null) {
			return;
		}

		XmlResourceParser parser = res.getXml(R.xml.connections);

		try {
		// next() advances before the event type is read, so only events after the start of the
		// document are examined; only start tags are handled, since attributes are read there.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			switch (parser.getEventType()) {
			case XmlPullParser.START_TAG:
				if (!CONNECTION_ELEMENT.equalsIgnoreCase(parser.getName())) {
					// Inside the switch, continue moves on to the next parser event, skipping
					// every element other than connection, including the root element.
					continue;
				}

				Connection item = new Connection();

				item.name = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_NAME);
				item.type = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_TYPE);
				item.label = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_LABEL);
				// Stays -1 when the label is literal text; getLabel(Context) resolves this
				// resource only when it is positive.
				item.labelId = parser.getAttributeResourceValue(namespace,
						CONNECTION_ATTRIBUTE_LABEL, -1);
				item.tradingUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_TRADING_URL);
				item.tradingDmaUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_TRADING_DMA_URL);
				item.streamingUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_STREAMING_URL);
				item.gcmRegisterUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_GCM_REGISTER_URL);

				connections.add(item);
				break;
			}
		}
		} finally {
			parser.close();
		}

	}

	/**
	 * Get list of connections, which declared in application.
	 * 
	 * @return Array list of connections. If no connections declared - return
	 *         empty collection.
	 */
	public List<Connection> getConnections() {
		// Each entry is copied with cloneItem, so changes to the returned objects never reach the
		// stored list; with nothing loaded the result is an empty list.
		List<Connection> result = new ArrayList<Connection>(connections.size());

		for (Connection c : connections) {
			result.add(c.cloneItem());
		}

		return result;
	}

	/**
	 * Returns a copy of the first entry whose name matches; an unknown or null name gives a blank
	 * Connection whose URL getters all return INVALID_URL.
	 */
	public Connection getConnection(String name) {
		for (Connection c : connections) {
			if (c.name.equals(name)) {
				return c.cloneItem();
			}
		}
		return new Connection();
	}

	/**
	 * A value written as a resource reference yields a positive id and is resolved through the
	 * context; otherwise the raw text is used, and a missing attribute becomes an empty string, so
	 * fields filled by init are never null.
	 */
	private String getAttributeValue(Context context,
			XmlResourceParser parser, String attributeName) {
		int resource = parser.getAttributeResourceValue(namespace,
				attributeName, -1);

		String result = null;

		if (resource > 0) {
			result = context.getString(resource);
		} else {
			result = parser.getAttributeValue(namespace, attributeName);
		}

		return result == null ? "" : result;
	}

	/**
	 * Define single connection details.
	 * 
	 */
	public class Connection {
		/**
		 * Get the name of connection.
		 */
		String name = "";

		/**
		 * Get the type of connection.
		 */
		String type = "";

		/**
		 * Get the label of connection in declared in application.
		 */
		String label = "";

		/**
		 * Get the resource identifier of connection label in declared in
		 * application.
		 */
		int labelId;

		/**
		 * Get the Trading API URL.
		 */
		String tradingUrl = "";

		/**
		 * Get the Trading DMA URL.
		 */
		String tradingDmaUrl = "";

		/**
		 * Get the Streaming Service URL.
		 */
		String streamingUrl = "";

		/**
		 * Get the GCM register URL.
		 */
		String gcmRegisterUrl = "";

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}

		public String getLabel(Context context) {
			// With a positive labelId the resource is resolved again through the given context;
			// otherwise the label text stored at load time is returned.
			return labelId > 0 ? context.getString(labelId) : label;
		}

		public String getTradingUrl() {
			return TextUtils.isEmpty(tradingUrl) ? INVALID_URL : tradingUrl;
		}

		public String getTradingDmaUrl() {
			return TextUtils.isEmpty(tradingDmaUrl) ? INVALID_URL
					: tradingDmaUrl;
		}

		public String getStreamingUrl() {
			return TextUtils.isEmpty(streamingUrl) ? INVALID_URL : streamingUrl;
		}

		public String getGCMRegisterUrl() {
			return TextUtils.isEmpty(gcmRegisterUrl) ? INVALID_URL
					: gcmRegisterUrl;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * Copies every field into a new Connection of the same enclosing manager; the string
		 * fields are immutable, so the copy shares no changeable state with the original.
		 */
		Connection cloneItem() {
			Connection result = new Connection();
			result.name = name;
			result.type = type;
			result.label = label;
			result.labelId = labelId;
			result.tradingUrl = tradingUrl;
			result.tradingDmaUrl = tradingDmaUrl;
			result.streamingUrl = streamingUrl;
			result.gcmRegisterUrl = gcmRegisterUrl;
			return result;
		}
	}
}
