package com.quanotra.SmartEco.Location;

/**
 * A source that delivers nothing. LocationProviderService runs it until a real source is chosen.
 */
class NullLocationSource implements LocationSource {

    @Override
    public void start(Listener listener, boolean startPaused) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }
}
