package com.minozo.event;

import java.util.ArrayList;
import java.util.List;

import com.minozo.util.SegmentFilter;

/**
 * Carries events between the sinks of this JVM: an event sent on any channel reaches every
 * channel that joined a group pattern matching the event's group. Sinks are called on the
 * sender's thread with no lock held, so a sink may send from inside onEvent.
 */
public class EventChannel {
    private static final List<EventChannel> channels = new ArrayList<EventChannel>();

    private final EventSink sink;
    private final List<SegmentFilter> groups = new ArrayList<SegmentFilter>();

    /**
     * Makes a channel that hands the events of its groups to the sink.
     */
    public EventChannel(EventSink sink) {
        this.sink = sink;
        synchronized (channels) {
            channels.add(this);
        }
    }

    /**
     * Joins the group pattern ('*' one segment, a last '>' the rest).
     *
     * @throws IllegalArgumentException when the pattern is no valid group
     */
    public void join(String group) {
        SegmentFilter filter = new SegmentFilter(group);
        synchronized (channels) {
            groups.add(filter);
        }
    }

    public void leave(String group) {
        synchronized (channels) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).toString().equals(group)) {
                    groups.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Hands the event to the sink of every channel that joined a group matching its group.
     */
    public void send(Event event) {
        if (event.getGroup() == null) {
            return;
        }
        String[] group = new SegmentFilter(event.getGroup()).getSegments();
        List<EventSink> targets = new ArrayList<EventSink>();
        synchronized (channels) {
            for (EventChannel channel : channels) {
                for (SegmentFilter filter : channel.groups) {
                    if (filter.matches(group)) {
                        targets.add(channel.sink);
                        break;
                    }
                }
            }
        }
        for (EventSink target : targets) {
            target.onEvent(event);
        }
    }
}
