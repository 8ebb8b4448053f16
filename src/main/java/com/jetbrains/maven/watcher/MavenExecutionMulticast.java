/*
 * Routes Maven execution events to the listeners subscribed for the session that produced them,
 * with the session's request as the key. subscribe appends a listener to the list for its request.
 * onEvent looks that list up and turns each event type into the matching listener call. On
 * SessionEnded it also removes the entry, so a later event with the same request reaches no one.
 */
package com.jetbrains.maven.watcher;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.jetbrains.annotations.NotNull;

/**
 * Hands the Maven execution events of a session to every listener subscribed for that session.
 */
public class MavenExecutionMulticast {
  // Keyed by the session's request: Maven sends each project's events with its own clone of the
  // session, and the clones share the request.
  private final Map<MavenExecutionRequest, List<MavenExecutionListener>> myListeners =
      new ConcurrentHashMap<MavenExecutionRequest, List<MavenExecutionListener>>();

  public void subscribe(@NotNull MavenSession session, @NotNull MavenExecutionListener listener) {
    List<MavenExecutionListener> listeners = myListeners.get(session.getRequest());
    if (listeners == null) {
      // The copy-on-write list lets onEvent iterate over the listeners while another subscribe
      // adds to the list, without a ConcurrentModificationException.
      listeners = new CopyOnWriteArrayList<MavenExecutionListener>();
      myListeners.put(session.getRequest(), listeners);
    }
    listeners.add(listener);
  }

  public void onEvent(@NotNull ExecutionEvent event) {
    // remove both fetches the list and drops the entry before any listener runs, so a second
    // SessionEnded for the same request finds nothing and returns.
    final List<MavenExecutionListener> listeners = event.getType() == ExecutionEvent.Type.SessionEnded
        ? myListeners.remove(event.getSession().getRequest())
        : myListeners.get(event.getSession().getRequest());
    // Events of a session that nobody subscribed for are ignored.
    if (listeners == null) {
      return;
    }
    for (MavenExecutionListener listener : listeners) {
      switch (event.getType()) {
        case ProjectStarted:
          listener.projectStarted(event.getProject());
          break;
        case ProjectSucceeded:
          listener.projectFinished(event.getProject());
          break;
        // A failure makes two calls in this order, error first and then finish, so finish handling
        // runs for failed projects too.
        case ProjectFailed:
          listener.projectError(event.getProject(), event.getException());
          listener.projectFinished(event.getProject());
          break;
        case MojoSucceeded:
          listener.mojoSucceeded(event.getProject(), event.getMojoExecution());
          break;
        case MojoFailed:
          listener.mojoFailed(event.getProject(), event.getMojoExecution(), event.getException());
          break;
        case SessionEnded:
          listener.sessionEnded();
          break;
        // Other event types, SessionStarted among them, reach no listener.
        default:
          break;
      }
    }
  }
}
