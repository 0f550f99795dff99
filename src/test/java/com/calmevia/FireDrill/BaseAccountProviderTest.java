/*
 * Checks the account provider's state and source rules directly. A listener records each
 * callback's name, so the order and number of notifications can be compared. Every provider is
 * created with a listener whose initial replay of four callbacks has already been consumed. The
 * cases cover which state changes notify and drop sources, and how reloads and single updates
 * reuse source objects and notify only on real changes. They also check that a new listener's
 * replay runs on the provider's handler thread and respects removals made before it runs.
 */
package com.calmevia.FireDrill;

import static com.calmevia.FireDrill.AccountKit.app;
import static com.calmevia.FireDrill.AccountKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calmevia.FireDrill.BaseAccountProvider.SourcesState;
import com.calmevia.FireDrill.BaseAccountProvider.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The provider's state and sources rules, and what its listeners hear. */
@RunWith(AppTestRunner.class)
public class BaseAccountProviderTest {

  /** Records the callbacks by name, in order. */
  private static class Recorder implements BaseAccountProvider.StateChangeListener {
    /**
     * The list is synchronized because callbacks arrive on the provider's handler thread while the
     * test reads it from its own thread.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public void onStateChanged(BaseAccountProvider p) {
      calls.add("state");
    }

    public void onSourcesStateChanged(BaseAccountProvider p) {
      calls.add("sourcesState");
    }

    public void onSourcesChanged(BaseAccountProvider p) {
      calls.add("sources");
    }

    public void onAvailableSourcesChanged(BaseAccountProvider p) {
      calls.add("available");
    }

    /** The calls since the last look. */
    List<String> take() {
      synchronized (calls) {
        // Copying and clearing under the list's lock ensures a callback arriving between the two
        // steps is not lost.
        List<String> taken = new ArrayList<String>(calls);
        calls.clear();
        return taken;
      }
    }
  }

  private static ConnectedSource source(String id, boolean aggregating) {
    ConnectedSource source = new ConnectedSource();
    source.id = id;
    // Every test source is an aggregator; passing aggregating true sets aggregated false, the case
    // that makes the provider report aggregating.
    source.isAggregator = true;
    source.aggregated = !aggregating;
    return source;
  }

  private static Map<String, ConnectedSource> map(ConnectedSource... sources) {
    // Insertion order is kept, so the provider receives sources in the order they are passed.
    Map<String, ConnectedSource> map = new LinkedHashMap<String, ConnectedSource>();
    for (ConnectedSource source : sources) {
      map.put(source.id, source);
    }
    return map;
  }

  private static List<String> ids(BaseAccountProvider provider) {
    List<String> ids = new ArrayList<String>();
    for (ConnectedSource source : provider.getSources()) {
      ids.add(source.id);
    }
    return ids;
  }

  /** A provider with a listener whose replay has been heard. */
  private static BaseAccountProvider provider(Recorder recorder) {
    BaseAccountProvider provider = new BaseAccountProvider(app());
    provider.addStateChangeListener(recorder);
    // A newly added listener is replayed the four current values asynchronously; they are awaited
    // and discarded so each test sees only its own calls.
    await(() -> recorder.calls.size() == 4);
    recorder.take();
    return provider;
  }

  @Test
  public void setStateTellsOnlyChangesKeepsTheFirstStateAndDropsSourcesWhenSignedOutOrTemporary() throws Exception {
    Recorder recorder = new Recorder();
    BaseAccountProvider provider = provider(recorder);
    // An empty map gives NoSource, and setting Unauthenticated keeps it.
    provider.loadSources(map());
    assertEquals(SourcesState.NoSource, provider.getSourcesState());
    provider.setState(State.Unauthenticated);
    assertEquals(SourcesState.NoSource, provider.getSourcesState());
    // Two notifications: sourcesState from the load, then state from setState.
    assertEquals(Arrays.asList("sourcesState", "state"), recorder.take());

    provider.setState(State.Unauthenticated);
    // Setting the same state again notifies no one.
    assertTrue(recorder.take().isEmpty());

    provider.setState(State.Authenticated);
    provider.loadSources(map(source("a", false)));
    // InvalidCredentials keeps the loaded sources.
    provider.setState(State.InvalidCredentials);
    assertEquals(Arrays.asList("a"), ids(provider));
    recorder.take();

    provider.setState(State.AuthenticatedTemporary);
    // AuthenticatedTemporary drops the sources: state is told first, then sourcesState, which
    // returns to Unknown.
    assertEquals(Arrays.asList("state", "sourcesState"), recorder.take());
    assertTrue(provider.getSources().isEmpty());
    assertEquals(SourcesState.Unknown, provider.getSourcesState());
    // The state future still holds Unauthenticated, the first state set, not any later one.
    assertEquals(State.Unauthenticated, provider.getStateFuture().get());
  }

  @Test
  public void loadSourcesAndSourceUpdatedKeepTheObjectsAndTellListChangesOnly() throws Exception {
    Recorder recorder = new Recorder();
    BaseAccountProvider provider = provider(recorder);
    ConnectedSource a = source("a", true);
    // Source a is aggregating, so the provider reports aggregating; only sourcesState and sources
    // are told, not available.
    provider.loadSources(map(a, source("b", false)));
    assertEquals(SourcesState.HasSource, provider.getSourcesState());
    assertTrue(provider.getIsAggregating());
    assertEquals(Arrays.asList("sourcesState", "sources"), recorder.take());

    // Same ids in another order: the old objects are updated in place, the list is not changed.
    provider.loadSources(map(source("b", false), source("a", false)));
    // The ids follow the new map's order, and a's original object takes the new aggregated value,
    // which turns aggregating off and tells only sourcesState.
    assertEquals(Arrays.asList("b", "a"), ids(provider));
    assertSame(a, provider.getSource("a"));
    assertTrue(a.aggregated);
    assertFalse(provider.getIsAggregating());
    assertEquals(Arrays.asList("sourcesState"), recorder.take());

    // Dropping a changes the list, so sources is told; sourcesState is not, since b still gives
    // HasSource.
    provider.loadSources(map(source("b", false)));
    assertEquals(Arrays.asList("b"), ids(provider));
    assertEquals(Arrays.asList("sources"), recorder.take());

    // A new source goes to the end; an update of a known one changes no list.
    ConnectedSource uploader = source("c", false);
    uploader.isAggregator = false;
    // The uploader rid makes this source the one that getUploaderSource returns.
    uploader.rid = ConnectedSource.getUploaderRid(app());
    provider.sourceUpdated(uploader);
    assertEquals(Arrays.asList("b", "c"), ids(provider));
    assertSame(uploader, provider.getUploaderSource());
    assertEquals(Arrays.asList("sourcesState", "sources"), recorder.take());
    // With b now aggregating, only sourcesState is told; the identical update after it tells
    // nothing.
    provider.sourceUpdated(source("b", true));
    assertTrue(provider.getIsAggregating());
    assertEquals(Arrays.asList("sourcesState"), recorder.take());
    provider.sourceUpdated(source("b", true));
    assertTrue(recorder.take().isEmpty());
  }

  @Test
  public void aNewListenerHearsTheCurrentStateOnTheProvidersThreadUnlessRemovedFirst() throws Exception {
    Recorder first = new Recorder();
    BaseAccountProvider provider = provider(first);
    final Thread[] replayThread = new Thread[1];
    // Records the thread its replayed state callback runs on.
    Recorder second = new Recorder() {
      @Override
      public void onStateChanged(BaseAccountProvider p) {
        replayThread[0] = Thread.currentThread();
        super.onStateChanged(p);
      }
    };
    provider.addStateChangeListener(second);
    await(() -> second.calls.size() == 4);
    assertEquals(Arrays.asList("state", "sourcesState", "sources", "available"), second.take());
    // The replay runs on the provider's own handler thread, not on the caller's thread.
    assertSame(provider.mHandlerThread, replayThread[0]);

    // Removed before its replay runs: it hears nothing. Added twice and removed once: still there.
    CountDownLatch hold = new CountDownLatch(1);
    // Blocks the handler, so the add and remove calls below run while every replay they queue is
    // still waiting behind this task.
    provider.mHandler.post(() -> {
      try {
        hold.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    Recorder third = new Recorder();
    provider.addStateChangeListener(third);
    provider.removeStateChangeListener(third);
    provider.addStateChangeListener(second);
    provider.removeStateChangeListener(second);
    // Releasing the handler, then posting a marker and waiting for it, ensures every replay queued
    // earlier has run, since the handler runs posts in order.
    hold.countDown();
    CountDownLatch drained = new CountDownLatch(1);
    provider.mHandler.post(drained::countDown);
    assertTrue(drained.await(10, TimeUnit.SECONDS));
    assertTrue(third.take().isEmpty());
    // The listener that was added again before its removal still got a full replay of four
    // callbacks.
    assertEquals(4, second.take().size());
    // After setState, each listener hears a single state call, including the one that was added
    // twice.
    provider.setState(State.Authenticated);
    assertEquals(Arrays.asList("state"), second.take());
    assertEquals(Arrays.asList("state"), first.take());
  }
}
