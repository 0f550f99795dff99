/*
 * Pins the exact strings that two formatters produce: Analytics.getDurationString for durations in
 * milliseconds, and the Utils date-delta wordings for times given in epoch seconds. Expected dates
 * for distant times are built with SimpleDateFormat in the default locale and time zone, the same
 * way format does.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calmevia.FireDrill.analytics.Analytics;
import com.calmevia.FireDrill.preferences.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Durations in analytics events, and the "updated ..." wording of the source screens. */
@RunWith(AppTestRunner.class)
public class WordingTest {

  @Test
  public void durationsAreBucketedByWholeSeconds() {
    // The cases sit at bucket edges: -5 and 1999 give 1 second, 2000 starts 2 seconds, 5999 is
    // still 5, 6000 is 10, 25999 is 25, and 26000 and above fall into the open top bucket.
    assertEquals("1 second", Analytics.getDurationString(-5));
    assertEquals("1 second", Analytics.getDurationString(1999));
    assertEquals("2 seconds", Analytics.getDurationString(2000));
    assertEquals("5 seconds", Analytics.getDurationString(5999));
    assertEquals("10 seconds", Analytics.getDurationString(6000));
    assertEquals("25 seconds", Analytics.getDurationString(25999));
    assertEquals("30 seconds or more", Analytics.getDurationString(26000));
  }

  @Test
  public void datesAreWordedByHowLongAgo() {
    Context context = PhotoFixture.app();
    // Seconds, not milliseconds, because the Utils methods take epoch seconds and format
    // multiplies them back by 1000.
    long now = System.currentTimeMillis() / 1000;
    // The clock may tick between here and there.
    assertTrue(Utils.dateDeltaPresentationPrecise(context, now - 125).matches("2 minutes [56] seconds ago"));
    assertEquals("2 hours ago", Utils.dateDeltaPresentationPrecise(context, now - 7200));
    assertEquals("2 hours 1 minute ago", Utils.dateDeltaPresentationPrecise(context, now - 7260));
    assertEquals("yesterday", Utils.dateDeltaPresentationPrecise(context, now - 13 * 3600));
    assertEquals("moments ago", Utils.dateDeltaPresentationLoose(context, now + 100));
    assertEquals("1 hour ago", Utils.dateDeltaPresentationLoose(context, now - 5400));
    // Three, 100 and 400 days back hit the weekday form, the month-and-day form and the full date
    // with year.
    long days3 = now - 3 * 86400;
    long days100 = now - 100 * 86400;
    long days400 = now - 400 * 86400;
    assertEquals(format("EEEE", days3), Utils.dateDeltaPresentationLoose(context, days3));
    assertEquals(format("MMM d", days100), Utils.dateDeltaPresentationPrecise(context, days100));
    assertEquals(format("MMM d, yyyy", days400), Utils.dateDeltaPresentationLoose(context, days400));
  }

  private static String format(String pattern, long seconds) {
    return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
  }
}
