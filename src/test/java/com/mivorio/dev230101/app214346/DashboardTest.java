package com.mivorio.dev230101.app214346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DashboardTest
{
    /**
     * The app starts on the dashboard; a tap on the card opens the soundboard, whose Up arrow
     * brings the dashboard back.
     */
    @Test
    public void cardOpensSoundboardAndUpReturnsToDashboard()
    {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_recycler);
        assertEquals(1, grid.getAdapter().getItemCount());
        View card = grid.getChildAt(0);
        TextView title = (TextView) card.findViewById(R.id.itemTitle);
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_titles)[0],
                title.getText().toString());

        // A card on its way out of the list has no position; a tap on it opens nothing.
        ItemViewHolder leaving = (ItemViewHolder) grid.getAdapter().createViewHolder(grid, 0);
        dashboard.onItemClick(leaving.itemView, leaving);
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        card.performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio20757.class.getName(), next.getComponent().getClassName());

        // The host's part: the soundboard's binding reaches a running playback service.
        Application app = RuntimeEnvironment.getApplication();
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(null));
        Audio20757 sounds = Robolectric.buildActivity(Audio20757.class, next).setup().get();
        ActionBar actionBar = sounds.getSupportActionBar();
        assertEquals(sounds.getString(R.string.Audio20757_activity_title),
                ((Toolbar) sounds.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(sounds).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(sounds).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue(sounds.isFinishing());
    }

    /**
     * An activity reaches its parent only when its class is listed by the parent and the app's
     * theme is the one asked for.
     */
    @Test
    public void parentIsReachableOnlyFromListedActivityUnderNamedTheme()
    {
        MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
        Audio20757 sounds = Robolectric.buildActivity(Audio20757.class).create().get();
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).create().get();

        assertTrue(checker.isReachable(sounds, "material"));
        assertFalse(checker.isReachable(sounds, "holo"));
        assertFalse(checker.isReachable(dashboard, "material"));
    }

    /**
     * The app bar layout is read from the theme that the manifest gives the named activity.
     */
    @Test
    public void attrResolverReadsTheNamedActivitysAppBarLayout()
    {
        int layout = AttrResolver.getAttrInt(
                AttrResolver.themeFor(RuntimeEnvironment.getApplication(), "Audio20757"),
                R.attr.app_bar_layout);
        assertEquals(R.layout.standard_app_bar_no_image, layout);
    }
}
