package com.jetbrains.maven.watcher;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.ExecutionEvent;

/**
 * The start: Maven creates this spy, listed in META-INF/sisu/javax.inject.Named, when the jar is on
 * maven.ext.class.path, and passes it every event of the build.
 */
@Named
@Singleton
public class WatcherEventSpy extends AbstractEventSpy {
  private final MavenExecutionMulticast myMulticast = new MavenExecutionMulticast();
  private final Watcher myWatcher = new Watcher(myMulticast);

  @Override
  public void onEvent(Object event) {
    if (event instanceof ExecutionEvent) {
      final ExecutionEvent executionEvent = (ExecutionEvent) event;
      if (executionEvent.getType() == ExecutionEvent.Type.SessionStarted) {
        myWatcher.start(executionEvent.getSession());
      }
      myMulticast.onEvent(executionEvent);
    }
  }
}
