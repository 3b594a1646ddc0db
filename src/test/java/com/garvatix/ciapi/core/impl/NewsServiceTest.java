package com.garvatix.ciapi.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.stubs.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The news screens' service path: token, filtered headlines and a story, fetched over SOAP from the
 * stand-in news server on 127.0.0.1 (the news.server.url setting redirects the hard-coded URLs).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsServiceTest {

    private NewsServer server;

    @Before
    public void startServer() throws Exception {
        server = new NewsServer(0);
        server.start();
        System.setProperty("news.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("news.server.url");
        server.stop();
    }

    @Test
    public void headlinesAndStoryComeFromTheNewsServer() throws Exception {
        ReutersNewsServiceImpl news = new ReutersNewsServiceImpl();

        NewsDTO[] headlines = news.GetNews(20, new String[] {
                "<MetaDataConstraint class=\"Language\"><Value>en</Value></MetaDataConstraint>",
                "<MetaDataConstraint class='companies'><Value>XAU=</Value></MetaDataConstraint>"});

        // Only the two English gold stories match, newest first.
        assertEquals(2, headlines.length);
        assertEquals("NEWS-0010", headlines[0].getStoryId());
        assertEquals("Gold extends gains as dollar weakens", headlines[0].getHeadline());
        assertEquals("NEWS-0002", headlines[1].getStoryId());

        String story = news.GetNewsDetails(headlines[1].getStoryId()).getStory();
        assertTrue(story, story.startsWith("<pre>Spot gold held at 2,085 dollars an ounce"));
    }
}
