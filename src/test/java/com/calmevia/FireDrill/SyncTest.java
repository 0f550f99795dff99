package com.calmevia.FireDrill;

import static org.junit.Assert.assertEquals;

import com.calmevia.FireDrill.provider.Album;
import com.calmevia.FireDrill.provider.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.PhotoServer;

@RunWith(AppTestRunner.class)
public class SyncTest {

  @Before
  public void setUp() throws Exception {
    TestApp.startServer();
  }

  @After
  public void tearDown() {
    TestApp.stopServer();
  }

  @Test
  public void requestedSyncBringsAlbumsAndPhotosIntoTheProvider() {
    PhotoServer.Source source = PhotoFixture.userWithSource();
    PhotoFixture.upload(source, "beach", 1000, "Summer");
    PhotoFixture.upload(source, "dune", 2000, "Summer");
    PhotoFixture.signIn();
    PhotoFixture.runRequestedSyncs();
    PhotoFixture.sync();
    assertEquals(1, PhotoFixture.count(Album.Albums.CONTENT_URI));
    assertEquals(2, PhotoFixture.count(Photo.Photos.getAllPhotosContentUri()));
  }
}
