package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Detects which elements are visible on screen and calculates how long each one stays visible. */
public final class ImpressionTracker implements Trackable {

    private final @NonNull ImpressionZoneResolver zoneResolver;
    private final @NonNull ElementRegistry registry;
    private final @NonNull ElementNamer namer;
    private final @NonNull TaskScheduler scheduler;
    private final @NonNull List<ImpressionChecker> checkers;

    private final @NonNull Clock clock;
    private final @NonNull ReportSink sink;

    /**
     * Scan period in ms. configure only accepts values of at least 1000.
     */
    private int intervalMs = 3000;
    /**
     * Fraction passed to each checker's isVisible. configure only accepts values from 0.1 to 1.
     */
    private double visibilityThreshold = 0.5;

    private volatile boolean scanPending = false;
    private volatile boolean stopped = false;
    private volatile boolean paused = false;

    /**
     * Set by flushReady. scan queues orphan removal only when more than 10 seconds have passed
     * since then.
     */
    private long lastCleanupTime = 0;

    public ImpressionTracker(
        @NonNull ImpressionZoneResolver impressionZoneResolver,
        @NonNull ElementNamer namer,
        @NonNull ElementRegistry registry,
        @NonNull TaskScheduler scheduler,
        @NonNull List<ImpressionChecker> checkers,
        @NonNull Clock clock,
        @NonNull ReportSink sink,
        @NonNull EventBus bus) {
        this.zoneResolver = impressionZoneResolver;
        this.registry     = registry;
        this.namer        = namer;
        this.scheduler    = scheduler;
        this.checkers     = checkers;
        this.clock        = clock;
        this.sink         = sink;

        // The stop cases have no break, so a stop falls through and also pauses and flushes. A
        // pause only sets paused, and the next tree update clears it.
        bus.subscribe(event -> {
            switch (event) {
                case SDK_STOP:
                case SDK_STOP_INTERNAL:
                    stopped = true;

                case SDK_PAUSE:
                case APP_SUSPEND:
                    paused = true;
                    scheduler.execute(this::flushReady);
            }
        });
    }

    /**
     * Sends only elements that have dwell time and report ready. Nothing is sent when none
     * qualify, but the cleanup time still moves forward.
     */
    private void flushReady() {
        final List<TrackedElement> readyElements = new ArrayList<>();
        for (TrackedElement element: registry.all()) {
            if (element.getDwellMs() > 0 && element.isReady()) {
                readyElements.add(element);
            }
        }
        lastCleanupTime = clock.now();

        if (!readyElements.isEmpty()) {
            sink.send(readyElements);
        }
    }

    private void scan() {
        // Ending here clears scanPending so the next tree update can restart the loop.
        if (stopped || paused || registry.isEmpty()) {
            scanPending = false;
            return;
        }

        final List<TrackedElement> orphanElements = new ArrayList<>();

        for (TrackedElement element : registry.all()) {
            final Object object = element.getKey().getObject();

            final long now = clock.now();
            final long visibleSince = element.getVisibleSince();
            // Dwell is counted in slices between scans. If an element was visible since 1000 and
            // is scanned at 4000, 3000 is added. The start is then reset to 4000 if it is still
            // visible, or to 0.
            if (visibleSince > 0) {
                final long accumulated = now - visibleSince;
                element.addDwell(accumulated);
            }

            final boolean visible;
            // A detached element has a null object and is never visible.
            if (object == null) {
                visible = false;
            } else {
                // Only the first checker that accepts the object decides. With no accepting
                // checker the element counts as not visible.
                visible = checkers
                    .stream()
                    .filter(c -> c.accepts(object))
                    .findFirst()
                    .map(checker -> checker.isVisible(object, visibilityThreshold))
                    .orElse(false);
            }

            if (visible) {
                element.setVisibleSince(now);
            } else {
                element.setVisibleSince(0);
            }

            // Orphans are only collected here. They leave the registry in the cleanup task, after
            // flushReady has run.
            if (object == null && element.isOrphaned()) {
                orphanElements.add(element);
            }
        }

        if (clock.now() - lastCleanupTime > 10_000) {
            scheduler.execute(() -> {
                flushReady();

                for (TrackedElement element: orphanElements) {
                    registry.remove(element);
                }
            });
        }

        // Reschedules itself, so the loop runs until it is stopped or paused, or the registry is
        // empty.
        scanPending = true;
        scheduler.scheduleDelayed(this::scan, intervalMs);
    }

    @NonNull
    public final Set<String> getVisibleNames(@NonNull TrackingEvent event) {
        final Set<String> result = new HashSet<>();

        for (TrackedElement element : registry.all()) {

            final String path = event.getPath();

            // Matches when the event path starts with the element's signature. An empty signature,
            // as after detach, matches no path.
            final String signature = element.getKey().getSignature();
            if (!StringUtils.isBlank(path) && !signature.isEmpty() && path.startsWith(signature)) {
                element.markSeen();
                result.add(element.getName());
            }
        }
        return result;
    }

    public final void start() {
        // Flushes before clearing, so dwell gathered earlier is still sent. The namer reset makes
        // numbered names begin at 1 again.
        scheduler.execute(() -> {
            flushReady();
            registry.clear();
            namer.reset();
        });
    }

    public final void onTreeUpdated(@NonNull ViewNode tree) {
        scheduler.execute(() -> {
            final Map<ViewNode, ZoneState> states = zoneResolver.resolveZones(tree);
            for (Map.Entry<ViewNode, ZoneState> entry : states.entrySet()) {
                final ZoneState state = entry.getValue();
                final ViewNode node = entry.getKey();

                final ImpressionZoneAction action = state.getAction();

                // An empty name means no zone rule matched this node. Its element is dropped if
                // orphaned and otherwise detached from the object.
                if (action.getValue().isEmpty()) {
                    final Object object = node.getObject();
                    final TrackedElement element = registry.findByObject(object);

                    if (element != null) {
                        if (element.isOrphaned()) {
                            registry.remove(element);
                        } else {
                            registry.detach(element);
                        }
                    }

                    continue;
                }

                TrackedElement element;
                final String name = action.getValue();
                final Object object = node.getObject();

                if (object == null) {
                    continue;
                }

                TrackedElement byObject = registry.findByObject(object);

                if (byObject == null) {
                    TrackedElement byName = registry.findByName(name);
                    // A "#" label always makes a new numbered element, even when that name is
                    // already known.
                    if (name.endsWith("#") || byName == null) {
                        // Completely new element
                        element = namer.register(object, name);
                        registry.add(element);
                    } else {
                        // Known name on a new object: move the element over to it
                        ElementKey elementKey = ElementNamer.toKey(object);
                        registry.rebind(name, elementKey);
                    }
                } else {
                    final boolean matched;
                    // For a "#" label the element matches any name numbered from that label,
                    // because its stored name carries the number.
                    if (name.endsWith("#")) {
                        String baseName = name.substring(0, name.length() - 1);
                        matched = byObject.getName().matches(Pattern.quote(baseName) + "[1-9][0-9]*");
                    } else {
                        matched = byObject.getName().equals(name);
                    }

                    if (!matched) {
                        // A "#" label names no existing element, so it always gets a new number.
                        TrackedElement byName = registry.findByName(name);
                        // The object now maps to a name nobody holds. The old element is released
                        // and a new one is registered under the new name.
                        if (byName == null) {
                            // Element with different name found
                            if (byObject.isOrphaned()) {
                                registry.remove(byObject);
                            } else {
                                registry.detach(byObject);
                            }

                            element = namer.register(object, name);
                            registry.add(element);
                        } else if (byName.isOrphaned()) {
                            registry.detach(byObject);
                            registry.remove(byName);
                            element = namer.register(object, name);
                            registry.add(element);
                        } else {
                            // new name matches with alive element
                            registry.detach(byObject);
                            // The live element that holds the name takes over this object and
                            // keeps its accumulated state.
                            ElementKey elementKey = ElementNamer.toKey(object);
                            registry.rebind(name, elementKey);
                        }
                    }
                }
            }

            // Any tree update resumes scanning after a pause. A stop stays in effect, since
            // stopped is never cleared.
            paused = false;
            if (!scanPending && !registry.isEmpty()) {
                // Start detection since first impression zone is registered

                scanPending = true;
                scheduler.scheduleDelayed(this::scan, intervalMs);
            }
        });
    }

    @Override
    public final void configure(@NonNull ConfigJson config) {
        // With no zone_mapping both values fall to 0, which fails the checks below and keeps the
        // current settings.
        final JSONObject zoneMappingJson = config.optJSONObject("zone_mapping");
        int trackingInterval = 0;
        double thresholdValue = 0.0;
        if (zoneMappingJson != null) {
            trackingInterval = zoneMappingJson.optInt("tracking_interval", 0);
            thresholdValue = zoneMappingJson.optDouble("visibility_threshold", 0.0);
        }
        ZoneMapping zoneMapping = new ZoneMapping(trackingInterval, thresholdValue);

        final int newInterval = zoneMapping.getTrackingInterval();
        if (newInterval >= 1000) {
            intervalMs = newInterval;
        }

        final double threshold = zoneMapping.getVisibilityThreshold();
        if (threshold >= 0.1 && threshold <= 1) {
            visibilityThreshold = threshold;
        }
    }
}
