package com.talranix;

import android.content.Intent;

import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void launchCheckesVersionThenOpensHome() throws Exception {
		final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FirstFragmentActivity.class.getName(), next.getComponent().getClassName());
	}
}
