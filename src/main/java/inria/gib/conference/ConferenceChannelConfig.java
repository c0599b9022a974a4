package inria.gib.conference;

import inria.gib.midp.MidpSessionConfig;

/**
 * The settings of a conference's sessions.
 */
public class ConferenceChannelConfig extends MidpSessionConfig {
}
