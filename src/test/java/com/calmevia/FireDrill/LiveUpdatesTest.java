/*
 * Exercises live push updates: a Client subscription long-polls the stub server's per-user
 * channel, and PubnubService turns the messages into provider, account and source changes. setUp
 * starts the server, creates the user with a source and cuts the server's poll wait to 300 ms so
 * idle polls return quickly. Tests publish on the server and then poll for the effect with
 * TestApp.waitFor, since delivery runs on background threads. The last test also fetches the EULA
 * version through the app's own request path.
 */
package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calmevia.FireDrill.authenticator.EULA;
import com.calmevia.FireDrill.provider.Photo;
import com.calmevia.FireDrill.pubnub.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.PhotoServer;

/** Job 19 (PubnubService and pubnub.Client), and the stand-in reached over http and https. */
@RunWith(AppTestRunner.class)
public class LiveUpdatesTest {
  private PhotoServer.Source mSource;
  private PhotoServer.User mUser;

  @Before
  public void setUp() throws Exception {
    PhotoFixture.start();
    mSource = PhotoFixture.userWithSource();
    mUser = TestApp.server.findUser(PhotoFixture.EMAIL);
    // A short long-poll wait keeps unsubscribing quick; the 300 ms sleep after the last publish
    // below matches it.
    TestApp.server.pollWaitMillis = 300;
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  private static String channel(PhotoServer.User user) {
    // The channel path is the app's prefix plus the user's server id; awaitSubscriber reports
    // subscriptions on this user.
    return "/" + Constants.PUBNUB_CHANNEL_PREFIX + "/" + user.id + "/0/user";
  }

  @Test
  public void messagesReachTheProviderAccountAndSourcesUntilSignOut() throws Exception {
    GemstoneAccountProvider accounts = PhotoFixture.signIn();
    PhotoFixture.runRequestedSyncs();
    // The launcher starts the service; run it as Android would.
    Robolectric.buildActivity(RootActivity.class).setup();
    Intent intent;
    // The empty loop body is intended: each check consumes one queued service start until
    // PubnubService's appears.
    while (!PubnubService.class.getName().equals(
        (intent = shadowOf(PhotoFixture.app()).getNextStartedService()).getComponent().getClassName())) {
    }
    // The service is built with the very intent the app queued and given one start command, as the
    // system would.
    Robolectric.buildService(PubnubService.class, intent).create().startCommand(0, 1);
    // A condition that is never true makes waitFor simply pass 100 ms, giving the service time to
    // begin polling.
    TestApp.waitFor(() -> false, 100);
    assertTrue("not subscribed", TestApp.server.awaitSubscriber(mUser.id, 5000));

    // One upload must reach the provider under all photos and under the Live album, and raise the
    // source's totalPhotos to 1.
    PhotoServer.Photo photo = PhotoFixture.upload(mSource, "live", 5000, "Live");
    assertTrue("photo not added", TestApp.waitFor(
        () -> PhotoFixture.count(Photo.Photos.getAllPhotosContentUri()) == 1, 5000));
    assertEquals(1, PhotoFixture.count(Photo.Photos.getContentUri(PhotoFixture.albumId("Live"))));
    assertTrue("source progress not applied",
        TestApp.waitFor(() -> accounts.getSource(mSource.id).totalPhotos == 1, 5000));
    // A user message carrying a name updates the signed-in account's name.
    TestApp.server.publish(mUser.id, "{\"user\":[{\"name\":\"Annie\"}]}");
    assertTrue("user not updated", TestApp.waitFor(() -> "Annie".equals(accounts.getAccount().getName()), 5000));

    assertEquals(0, accounts.signOut().getErrorCode());
    TestApp.waitFor(() -> false, 1000);
    // A second after sign-out, awaitSubscriber timing out shows that the service dropped its
    // subscription.
    assertFalse("still subscribed", TestApp.server.awaitSubscriber(mUser.id, 1000));
  }

  @Test
  public void clientFollowsTheTimetokenAndStopsOnUnsubscribe() throws Exception {
    // Published before subscribing; the first poll only establishes the timetoken, so this message
    // is never delivered.
    TestApp.server.publish(mUser.id, "{}");
    List<Object> received = new CopyOnWriteArrayList<Object>();
    Client.Channel channel = new Client("key", true).subscribe(channel(mUser), (c, m) -> received.add(m));
    assertTrue(TestApp.server.awaitSubscriber(mUser.id, 5000));
    // Only what is published after the first poll arrives, and each message once.
    PhotoServer.Message message = TestApp.server.publish(mUser.id, "{\"group\":[]}");
    Thread.sleep(1000);
    // Exactly the later message arrives, and only once.
    assertEquals(List.of(message.data), received);

    // Unsubscribing aborts the waiting poll and ends the thread; later messages are not delivered.
    assertTrue(TestApp.server.awaitSubscriber(mUser.id, 5000));
    channel.unsubscribe();
    // join waits up to two seconds for the channel's thread to end.
    channel.join(2000);
    assertFalse(channel.isAlive());
    TestApp.server.publish(mUser.id, "{}");
    Thread.sleep(300);
    assertEquals(1, received.size());
  }

  @Test
  public void appReachesTheStandInOverHttpAndHttps() throws Exception {
    // Clearing the cached version forces fetchVersion to ask the server, which returns it as the
    // string "7".
    PhotoFixture.setStatic(EULA.class, "sVersion", null);
    TestApp.server.setEulaVersion(7);
    assertEquals("7", EULA.fetchVersion(PhotoFixture.app()));

    List<Object> received = new CopyOnWriteArrayList<Object>();
    Client.Channel channel = new Client("key", true).subscribe(channel(mUser), (c, m) -> received.add(m));
    assertTrue(TestApp.server.awaitSubscriber(mUser.id, 5000));
    PhotoServer.Message message = TestApp.server.publish(mUser.id, "{}");
    // Here it is enough that the message arrives at some point; order and count are covered by the
    // previous test.
    assertTrue(TestApp.waitFor(() -> received.contains(message.data), 5000));
    channel.unsubscribe();
  }
}
