/*
 * Hosts a thread list screen: onCreate counts the instance, sets up the SDK session from intent
 * extras (or leaves early when the credentials fail the check), then attaches or reuses a
 * ThreadListFragment, applies its theme and builds the toolbar. The SdkSession is kept in a
 * retained fragment so it survives recreation, and the static instanceCount is raised in onCreate
 * and lowered in onDestroy. Back presses go to a ChatFragment first when one fills the container.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.atomic.AtomicInteger;

import utils.JwtUtils;
import res.AttrIds;
import res.ColorIds;
import res.IdIds;
import res.LayoutIds;
import util.Logger;
import util.RetainedFragment;

public class ThreadsListActivity extends AppCompatActivity {
    /**
     * Number of live instances: incremented in onCreate and decremented in onDestroy, so it reads
     * 0 when none exist; being public and atomic, other code can read it from any thread.
     */
    public static final AtomicInteger instanceCount = new AtomicInteger(0);

    private Toolbar toolbar;
    private SdkSession sdk;
    private ThreadListFragment threadFragment;

    /**
     * Looks up each customization by resource name in the host app package; getIdentifier returns
     * 0 when a name is absent, so every 0 check below means "not customized". Called only after
     * setSupportActionBar and after threadFragment is set, because it reads both.
     */
    private void configureToolbar(Toolbar toolbar) {
        int toolbarBackgroundColorId = getResources().getIdentifier("mitanix_toolbar_background_color", "color", getPackageName());
        int toolbarBackgroundDrawableTintId = getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", getPackageName());
        int toolbarBackgroundDrawableId = getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", getPackageName());

        // The drawable goes into the toolbar's background ImageView, tinted only when a tint color
        // is also defined; a color resource, if present, is then set on the toolbar itself.
        if (toolbarBackgroundDrawableId != 0 && getSupportActionBar() != null) {
            Drawable backgroundDrawable = ContextCompat.getDrawable(this, toolbarBackgroundDrawableId);
            if (toolbarBackgroundDrawableTintId != 0) {
                backgroundDrawable = DrawableCompat.wrap(backgroundDrawable);
                DrawableCompat.setTint(backgroundDrawable, ContextCompat.getColor(this, toolbarBackgroundDrawableTintId));
            }
            ((ImageView) toolbar.findViewById(IdIds.toolbarBackgroundImage)).setImageDrawable(backgroundDrawable);
        }

        if (toolbarBackgroundColorId != 0) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbarBackgroundColorId));
        }

        // Fallback when neither a color nor a drawable is customized: the theme attribute wins,
        // else the SDK default color.
        if (toolbarBackgroundColorId == 0 && toolbarBackgroundDrawableId == 0) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            if (theme.resolveAttribute(AttrIds.toolbarBackgroundColor, typedValue, true)) {
                toolbar.setBackgroundColor(typedValue.data);
            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, ColorIds.defaultToolbarColor));
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            findViewById(IdIds.backButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            int navigationIcon = getResources().getIdentifier("mitanix_navigation_icon", "drawable", getPackageName());
            if (navigationIcon != 0) {
                toolbar.setNavigationIcon(navigationIcon);
            }
        }

        // The title shows when the bool resource is absent (id 0) or true, so hiding it requires
        // defining it as false; the custom font assumes the title TextView is the toolbar's child
        // at index 1.
        int defaultThreadChatToolbarDisplayTitleBoolId = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        if (defaultThreadChatToolbarDisplayTitleBoolId == 0 || getResources().getBoolean(defaultThreadChatToolbarDisplayTitleBoolId)) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            int titleStringId = getResources().getIdentifier("rc_threads_title", "string", getPackageName());
            if (titleStringId != 0) {
                getSupportActionBar().setTitle(getString(titleStringId));
                if (threadFragment.getConfig() != null && threadFragment.getConfig().defaultFont != null) {
                    TextView toolbarTitle = (TextView) toolbar.getChildAt(1);
                    toolbarTitle.setTypeface(threadFragment.getConfig().defaultFont);
                }
            }
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void initSdk() {
        // Only logs; an invalid JWT alone does not stop setup.
        if (getIntent().getStringExtra("mitanix_jwt") != null && !JwtUtils.isValid(getIntent().getStringExtra("mitanix_jwt"))) {
            Logger.error("Error", "Expired signature");
        }
        // With an invalid JWT and a secret that is present but empty, the activity navigates back
        // or up, which finishes it; this method still continues, and onCreate checks isFinishing()
        // right after to stop there.
        if (!JwtUtils.isValid(getIntent().getStringExtra("mitanix_jwt")) && getIntent().getStringExtra("mitanix_api_secret") != null && getIntent().getStringExtra("mitanix_api_secret").isEmpty()) {
            if(NavUtils.getParentActivityName(this) == null){
                onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
        }


        // get SdkSession from global or create if it doesn't exist
        FragmentManager fm = getSupportFragmentManager();
        // The retained fragment keeps the SdkSession across configuration changes, so getOrCreate
        // runs only when the fragment holds no session yet.
        RetainedFragment<SdkSession> retainedFragment = (RetainedFragment<SdkSession>) fm.findFragmentByTag("mitanix_chat_activity_retained_fragment");
        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment<>();
            fm.beginTransaction()
                    .add(retainedFragment, "mitanix_chat_activity_retained_fragment")
                    .commit();
        }
        if (retainedFragment.getData() == null) {
            retainedFragment.setData(SdkSession.getOrCreate(this));
        }
        sdk = retainedFragment.getData();

        if (getIntent().hasExtra("mitanix_jwt") && getIntent().hasExtra("mitanix_api_secret")) {
            // && binds tighter than ||, so this reads jwt != null || (secret non-null and
            // non-empty). For example, jwt null with secret "abc" applies the configuration; jwt
            // null with secret "" skips it. Both extras must also be present as keys.
            if (getIntent().getStringExtra("mitanix_jwt") != null || getIntent().getStringExtra("mitanix_api_secret") != null && !getIntent().getStringExtra("mitanix_api_secret").isEmpty()) {
                sdk.applyConfiguration(
                        getIntent().getStringExtra("mitanix_device_token"),
                        getIntent().getStringExtra("mitanix_api_key"),
                        getIntent().getBooleanExtra("mitanix_debug", false),
                        getIntent().getStringExtra("mitanix_api_secret"),
                        getIntent().getStringExtra("mitanix_domain_name"),
                        getIntent().getStringExtra("mitanix_host_name"),
                        getIntent().getStringExtra("mitanix_messageContext_info"),
                        getIntent().getStringExtra("mitanix_authentication_info"),
                        getIntent().getStringExtra("mitanix_user_identifier"),
                        getIntent().getStringExtra("mitanix_user_name"),
                        getIntent().getStringExtra("mitanix_jwt"),
                        getIntent().hasExtra("rc_threadUuid") ? getIntent().getStringExtra("rc_threadUuid") : null,
                        getIntent().getBooleanExtra("rc_threadEnabled", false)
                );
            }
        }

    }

    /**
     * Needs threadFragment already set; the config is loaded, handed to the session, used for the
     * title color, then its callback fires, in that order so listeners see loaded values.
     */
    private void applyTheme() {
        ThemeFragment.ThemeConfig config = threadFragment.getConfig();
        config.loadAttributes(getApplicationContext(), getResources());
        SdkSession.getInstance().notifyThemeApplied(config);
        toolbar.setTitleTextColor(config.avatarStart);
        config.notifyCallback();
    }

    private void registerInstance() {
        instanceCount.incrementAndGet();
    }

    private void unregisterInstance() {
        instanceCount.decrementAndGet();
    }

    @Override
    public void onBackPressed() {
        // give chat fragment the opportunity to override back behavior...
        if(getSupportFragmentManager().findFragmentById(IdIds.fragmentContainer) instanceof ChatFragment) {
            // The instanceof check uses the fragment in the container by id, while this lookup is
            // by tag; if the chat fragment consumes the back press and its sheet is open, the up
            // arrow is shown again, otherwise the activity's default back handling runs.
            ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
            if (fragment.onBackPressed()) {
                if (fragment.isSheetOpen()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted before any early return, so onDestroy's decrement stays balanced even when
        // initSdk finishes the activity.
        registerInstance();


        setContentView(LayoutIds.activityThreadsList);

        initSdk();
        if (isFinishing()) {
            return;
        }

        // On recreation the system restores the fragment under this tag, so a new one is built
        // only when none exists, avoiding a duplicate in the container.
        threadFragment = (ThreadListFragment) getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");
        if(threadFragment == null) {
            threadFragment = sdk.newTicket();
            // Auto-loading is turned off before the fragment is attached; a thread UUID from a
            // notification is passed both as an argument and directly on the fragment.
            threadFragment.setAutoLoad(Boolean.FALSE);
            Bundle args = new Bundle();
            if (getIntent().getExtras() != null && getIntent().hasExtra("threadUuidFromNotif")){
                args.putString("threadUuidFromNotif", getIntent().getStringExtra("threadUuidFromNotif"));
                threadFragment.setThreadUuid(getIntent().getStringExtra("threadUuidFromNotif"));
            }
            args.putBoolean("fromThreadActivity", true);
            threadFragment.setArguments(args);
            // attach the fragment if this is not a recreation (recreation is done by the system)
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.add(IdIds.fragmentContainer, threadFragment, "mitanix_activity_thread_fragment");
            ft.commit();
        }

        toolbar = (Toolbar) findViewById(IdIds.toolbar);
        applyTheme();

        // Toolbar rule: no extras, or no "addActionBar" key, or the key set to true, makes it the
        // action bar and configures it; only an explicit false hides it with GONE.
        if(getIntent().getExtras() != null) {
            if (!getIntent().getExtras().containsKey("addActionBar")) {
                setSupportActionBar(toolbar);
                configureToolbar(toolbar);
            } else if (getIntent().getExtras().getBoolean("addActionBar")) {
                setSupportActionBar(toolbar);
                configureToolbar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            setSupportActionBar(toolbar);
            configureToolbar(toolbar);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterInstance();
        // Drops the fragment reference so this activity no longer holds it after destruction.
        threadFragment = null;
        super.onDestroy();
    }
}
