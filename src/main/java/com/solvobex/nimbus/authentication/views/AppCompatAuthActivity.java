/*
 * Routes this authenticator activity's view, menu, title and lifecycle calls through an
 * AppCompatDelegate, so it can use AppCompat widgets and a support action bar without extending
 * AppCompatActivity. Each override forwards to the one lazily created delegate. The lifecycle
 * hooks call the superclass and the delegate in the order AppCompat expects.
 */
package com.solvobex.nimbus.authentication.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.solvobex.nimbus.authentication.AccountAuthenticatorFragmentActivity;

public class AppCompatAuthActivity extends AccountAuthenticatorFragmentActivity {
    private AppCompatDelegate delegate;

    /**
     * Created on first use with a null callback. Every forwarding method goes through here, so
     * they all share one delegate instance.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The view factory and the delegate's onCreate must run before super.onCreate, so that
        // layouts inflated afterwards get the AppCompat widget versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence charSequence, int i) {
        // Passes the new title to the delegate, so a support action bar shows the same title as
        // the window.
        super.onTitleChanged(charSequence, i);
        getDelegate().setTitle(charSequence);
    }

    /**
     * Content is set through the delegate, so it lands inside the AppCompat decor that can host a
     * toolbar passed to setSupportActionBar.
     */
    @Override
    public void setContentView(int i) {
        getDelegate().setContentView(i);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }
}
