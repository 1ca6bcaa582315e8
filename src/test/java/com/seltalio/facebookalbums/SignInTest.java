package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;

import com.seltalio.facebookalbums.activities.HomeActivity;

import graphstub.GraphStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private GraphStub graph;

    @Before
    public void startGraph() throws Exception {
        graph = GraphStub.start();
    }

    @After
    public void stopGraph() {
        graph.stop();
    }

    @Test
    public void signInOpensTheUsersHome() throws Exception {
        HomeActivity home = TestApp.signIn();
        assertEquals("Ada Lovelace", home.getTitle().toString());
    }
}
