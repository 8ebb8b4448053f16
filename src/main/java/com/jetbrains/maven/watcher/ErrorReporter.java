package com.jetbrains.maven.watcher;

import com.jetbrains.maven.watcher.util.WatcherUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ErrorReporter {
    private static final String COMP_ERROR_CLASS_NAME = "org.apache.maven.plugin.CompilationFailureException";
    @NotNull private final ServiceMessageSender mySender;

    public ErrorReporter(@NotNull final ServiceMessageSender sender) {
        mySender = sender;
    }

    /**
     * If any error in the cause chain is, or extends, the compilation failure class, its message
     * is wrapped in compilationStarted/compilationFinished. Otherwise the top-level message is
     * sent as a plain ERROR message. An error without a message is sent as its toString(), the class name.
     */
    public void reportError(@NotNull final Throwable error) {
        final Throwable compilationError = findCompilationError(error);
        if (compilationError != null) {
            mySender.send("compilationStarted", WatcherUtil.asMap("compiler", "Compiler"));
            mySender.send("message", WatcherUtil.asMap("text", textOf(compilationError), "status", "ERROR"));
            mySender.send("compilationFinished", WatcherUtil.asMap("compiler", "Compiler"));
        } else {
            mySender.send("message", WatcherUtil.asMap("text", textOf(error), "status", "ERROR"));
        }
    }

    @NotNull
    private static String textOf(@NotNull Throwable error) {
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    @Nullable
    private Throwable findCompilationError(@NotNull Throwable error) {
        if (isCompilationError(error.getClass())) {
            return error;
        } else {
            final Throwable cause = error.getCause();
            if (cause != null) {
                return findCompilationError(cause);
            } else {
                return null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean isCompilationError(Class errorClass) {
        if (errorClass.getName().equals(COMP_ERROR_CLASS_NAME)) {
            return true;
        } else {
            Class<?> errorSuperclass = errorClass.getSuperclass();
            if (errorSuperclass != null) {
                return isCompilationError(errorSuperclass);
            } else {
                return false;
            }
        }
    }
}
