/*
 * Fetches news headlines and full stories from a SOAP news service and maps them into app DTOs.
 * Each public call builds a request, attaches an authorization made from a service token, and
 * sends it through a generated proxy. The token lives in one static field shared by all instances
 * and is reused until it looks expired, then created again under a lock from the application id,
 * user name and password held in string resources.
 */
package com.garvatix.ciapi.core.impl;

import android.text.TextUtils;
import android.util.Xml;

import com.garvatix.Log;
import com.garvatix.ciapi.core.IReutersNewsService;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.wcf.AuthorizationType;
import com.garvatix.ifx.wcf.CreateToken_Response;
import com.garvatix.ifx.wcf.ExtendedSoapSerializationEnvelope;
import com.garvatix.ifx.wcf.Filter;
import com.garvatix.ifx.wcf.HeadlineMLType_HL;
import com.garvatix.ifx.wcf.HttpAndRKDToken_INews_1_HttpAndRKDToken;
import com.garvatix.ifx.wcf.HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous;
import com.garvatix.ifx.wcf.NewsRequest;
import com.garvatix.ifx.wcf.RetrieveHeadlineML_Request_1;
import com.garvatix.ifx.wcf.RetrieveHeadlineML_Response_1;
import com.garvatix.ifx.wcf.RetrieveStoryML_Request_1;
import com.garvatix.ifx.wcf.RetrieveStoryML_Response_1;
import com.garvatix.ifx.wcf.StoryRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.cityindex.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;

public class ReutersNewsServiceImpl implements IReutersNewsService
{

	protected static final String TAG = ReutersNewsServiceImpl.class
			.getSimpleName();

	/**
	 * Returns headlines sorted newest first, or null rather than an empty array when the service
	 * sends no headline list. Filters that fail to parse are dropped, so a call with only bad
	 * filters goes out with an empty filter list.
	 */
	@Override
	public NewsDTO[] GetNews(int maxCount, String[] filters) throws Exception
	{
		HttpAndRKDToken_INews_1_HttpAndRKDToken proxy = new HttpAndRKDToken_INews_1_HttpAndRKDToken();

		RetrieveHeadlineML_Request_1 headlineRequest = new RetrieveHeadlineML_Request_1();
		headlineRequest.HeadlineMLRequest = new NewsRequest();
		headlineRequest.HeadlineMLRequest.MaxCount = maxCount;
		// A null or empty filter array leaves the request's filter list unset here, so no
		// filtering is asked for.
		if (filters != null && filters.length > 0)
		{
			headlineRequest.HeadlineMLRequest.Filter = new ArrayList<Filter>(filters.length);
			for (String filterStr : filters)
			{
				Filter filter = createFilter(filterStr);
				if (filter != null)
				{
					headlineRequest.HeadlineMLRequest.Filter.add(filter);
				}
			}
		}
		
		RetrieveHeadlineML_Response_1 headlineResponse = proxy
				.RetrieveHeadlineML_1(headlineRequest, getAuthorization());
		NewsDTO[] headlines = null;
		if (headlineResponse.HeadlineMLResponse.HEADLINEML != null
				&& headlineResponse.HeadlineMLResponse.HEADLINEML.size() > 0)
		{
			headlines = new NewsDTO[headlineResponse.HeadlineMLResponse.HEADLINEML
					.size()];
			for (int i = 0; i < headlineResponse.HeadlineMLResponse.HEADLINEML
					.size(); i++)
			{
				headlines[i] = toNews(headlineResponse.HeadlineMLResponse.HEADLINEML.get(i));
			}
			
			// Newest first, nulls last
			Arrays.sort(headlines, new Comparator<NewsDTO>()
			{
				@Override
				public int compare(NewsDTO lhs, NewsDTO rhs)
				{
					if (lhs == null)
					{
						return rhs == null ? 0 : 1;
					}
					if (rhs == null)
					{
						return -1;
					}
					
					if (lhs.getPublishDate() == null)
					{
						return rhs.getPublishDate() == null ? 0 : 1;
					}
					// Negating the natural date order puts later dates first: a 10:00 headline
					// compared with a 09:00 one gives 1, negated to -1, so 10:00 sorts ahead.
					return lhs.getPublishDate().compareTo(rhs.getPublishDate()) * -1;
				}
			});
		}
		return headlines;
	}

	/**
	 * Inserts the caller's string as is into the body of a SOAP 1.2 envelope under a Filter
	 * element and deserializes it, so the string must be the XML content of a Filter. Malformed
	 * XML or a body of another type is logged and yields null instead of an exception.
	 */
	private Filter createFilter(String filterStr)
	{
		String xmlTemplate = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><Filter>%s</Filter></soap:Body></soap:Envelope>";
		String xmlBody = String.format(xmlTemplate, filterStr);
		// 120 = SOAP 1.2
		ExtendedSoapSerializationEnvelope parser = new ExtendedSoapSerializationEnvelope(
				120);
		parser.xsd = null;
		Filter filter = null;
		try
		{
			InputStream is = new ByteArrayInputStream(xmlBody.getBytes("UTF-8"));
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, "UTF-8");
			parser.parse(xpp);
			SoapObject soapObject = (SoapObject) parser.bodyIn;
			filter = (Filter) (parser.get(soapObject, Filter.class));
		}
		catch (Exception e)
		{
			Log.controller( TAG, String.format(
					"Can't create filter for news: %s, with error: %s", filterStr, e.getMessage() ) );
		}
		return filter;
	}

	/**
	 * Copies the story id, unescapes HTML entities in the headline text, and wraps the creation
	 * time in a Calendar using the device's default time zone.
	 */
	private NewsDTO toNews(HeadlineMLType_HL type)
	{
		NewsDTO news = new NewsDTO();
		news.setStoryId(type.ID);
		news.setHeadline(Common.unescapeHtml(type.HT));
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(type.CT);
		news.setPublishDate(calendar);
		return news;
	}

	/**
	 * Requests exactly one story by id and returns only the text of the first story element, or
	 * null when the service returns none.
	 */
	@Override
	public NewsDetailDTO GetNewsDetails(String storyId) throws Exception
	{
		HttpAndRKDToken_INews_1_HttpAndRKDToken proxy = new HttpAndRKDToken_INews_1_HttpAndRKDToken();

		RetrieveStoryML_Request_1 headlineRequest = new RetrieveStoryML_Request_1();
		headlineRequest.StoryMLRequest = new StoryRequest();
		headlineRequest.StoryMLRequest.StoryId.add(storyId);
		RetrieveStoryML_Response_1 headlineResponse = proxy
				.RetrieveStoryML_1(headlineRequest, getAuthorization());
		NewsDetailDTO newsDTO = null;
		if (headlineResponse.StoryMLResponse.STORYML != null
				&& headlineResponse.StoryMLResponse.STORYML.size() > 0)
		{
			newsDTO = new NewsDetailDTO();
			newsDTO.setStory(headlineResponse.StoryMLResponse.STORYML.get(0).TE);
		}
		return newsDTO;
	}

	/**
	 * One token for the whole process, shared by every instance; it is checked and replaced only
	 * while holding tokenSync.
	 */
	private static CreateToken_Response token;
	private final static Object tokenSync = new Object();

	private CreateToken_Response getToken()
	{
		synchronized (tokenSync)
		{
			// Checking and refreshing inside the lock means concurrent callers holding an expired
			// token cause only one creation call; the others wait, then find a valid token and
			// reuse it.
			if (isTokenExpired(token))
			{
				String appId = Controller
						.getInstance()
						.getApplication().getString(R.string.reutersAppId);
				String userName = Controller
						.getInstance()
						.getApplication().getString(R.string.reutersUserName);
				String password = Controller
						.getInstance()
						.getApplication().getString(R.string.reutersPassword);
				HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous proxy1 = new HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous();
				try
				{
					token = proxy1.CreateServiceToken_1(appId, userName,
							password);
				}
				catch (Exception e)
				{
					Log.controller( TAG, String.format(
							"Can't create token for request: %s", e ) );
					// A failed creation aborts the caller's news request with an unchecked
					// exception; the stored token is left as it was, so the next call tries again.
					throw new IllegalStateException("Can't create token for request", e);
				}
			}
			return token;
		}
	}

	private AuthorizationType getAuthorization()
	{
		AuthorizationType authType = new AuthorizationType();
		CreateToken_Response token = getToken();
		// Yields null authorization if the token service handed back no token object.
		if (token == null)
		{
			return null;
		}
		authType.ApplicationID = Controller
				.getInstance()
				.getApplication().getString(R.string.reutersAppId);
		authType.Token = token.Token;
		return authType;
	}

	private static boolean isTokenExpired(CreateToken_Response token)
	{
		// Counts a missing token, an empty token string, a missing expiry or an expiry earlier
		// than now as expired; a token expiring one second from now is still reused.
		if (token == null || TextUtils.isEmpty(token.Token)
				|| token.Expiration == null
				|| token.Expiration.before(new Date()))
		{
			return true;
		}
		return false;
	}

}
