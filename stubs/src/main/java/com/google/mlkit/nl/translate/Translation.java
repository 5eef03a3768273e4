/*
 * Stand-in for ML Kit's translation entry point (com.google.mlkit:translate). No translation model can be had on
 * this host: the translator's model download fails with MlKitException.UNAVAILABLE, and translating without the
 * model fails with FAILED_PRECONDITION, as the real client does before its models are downloaded.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override
            public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                return Tasks.forException(new MlKitException(
                        "The translation models for " + options.getSourceLanguage() + " to "
                                + options.getTargetLanguage() + " cannot be downloaded here",
                        MlKitException.UNAVAILABLE));
            }

            @Override
            public Task<String> translate(String input) {
                return Tasks.forException(new MlKitException(
                        "The translation model is not downloaded", MlKitException.FAILED_PRECONDITION));
            }

            @Override
            public void close() {
            }
        };
    }
}
