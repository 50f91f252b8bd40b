package online.norvador.app.plugins;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Клиентская проверка геоданных на спуфинг.
 *
 * Проверки:
 * 1. Идеальная точность: accuracy < 0.5 м
 * 2. Круглая точность: ровно 50/100/200/500/1000 м
 * 3. Телепортация: скорость между точками > 500 км/ч (разрыв больше часа пропускается)
 * 4. Акселерометр vs GPS: покой, но скорость по GPS > 15 м/с
 * 5. GPS vs Network: расхождение > 50 км со свежим radio fallback
 * 6. Android Mock Location провайдер
 * 7. Высокая скорость GNSS при низком линейном ускорении
 *
 * Предупреждения накапливаются (не больше 10); при 5 и более точка считается подделкой.
 */
public final class LocationSpoofDetector {

    // === Поля класса ===
    public static final float[] ROUND_ACCURACIES = {0.0f, 50.0f, 100.0f, 200.0f, 500.0f, 1000.0f};
    private static final String TAG = "AntiSpoofing";

    /** Последние валидные координаты. */
    public double lastLatitude = 0;
    public double lastLongitude = 0;
    /**
     * Zero means there is no reference point yet, and checks 3 and 4 run only while this is
     * positive.
     */
    public long lastPositionTime = 0;

    /** Аккумулятор предупреждений. */
    public int warnings = 0;
    /**
     * Zero means no warning has been recorded yet, which keeps the time-based decay switched off.
     */
    public long lastWarningTime = 0;  // Для time-based decay
    /**
     * Counts evaluations in a row that added no points. Any warning sets it back to 0.
     */
    public int cleanChecks = 0;
    /**
     * Keys are never removed here, so only a fixed set of key strings is passed to shouldLog.
     */
    public final HashMap<String, Long> lastLogTimes = new HashMap<>();

    // Интервал подавления повторных логов (15 секунд)
    private static final long LOG_THROTTLE_MS = 15000;

    // ===== СТАТИСТИКА =====
    public int evaluationCount = 0;
    public int spoofCount = 0;
    public int subMeterCount = 0;
    public int roundAccuracyCount = 0;
    public int teleportCount = 0;
    public int motionMismatchCount = 0;
    public int crossValidationCount = 0;
    public int mockProviderCount = 0;
    public int militarySpoofCount = 0;

    /**
     * Both builders are kept in step. The first reason is written bare, and later ones are
     * preceded by "," in joined and "; " in text. Only joined decides whether a separator is
     * needed, so both must start empty together.
     */
    public static void appendReason(StringBuilder joined, StringBuilder text, String reason, String description) {
        if (joined.length() > 0) {
            joined.append(",");
            text.append("; ");
        }
        joined.append(reason);
        text.append(description);
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6371 km, with inputs in degrees.
     * Example: one degree of latitude along a meridian gives about 111.2 km.
     */
    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(deltaLat / 2)*Math.sin(deltaLat / 2) + Math.sin(deltaLng / 2)*Math.sin(deltaLng / 2)*Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2));
        // The central angle in radians between the two points.
        double centralAngle = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (6371e3*centralAngle);
    }

    /**
     * Полная проверка геоданных.
     *
     * @param lat Широта
     * @param lng Долгота
     * @param accuracy Точность GPS (в метрах)
     * @param provider Провайдер координат
     * @param isMockLocation true, если Android пометил точку как mock
     * @param isMotionDetected true, если акселерометр зафиксировал движение
     * @param event Событие для кросс-проверки GPS vs Network
     */
    public final synchronized FlaggedText evaluate(
            double lat,
            double lng,
            float accuracy,
            String provider,
            boolean isMockLocation,
            boolean isMotionDetected,
            LocationEvent event,
            float speedMps,
            long stationaryDuration,
            float linearAccelMagnitude) {
        
        // All intervals below are measured with this wall-clock time at evaluation, not with the
        // fix time of the sample.
        long currentTime = System.currentTimeMillis();
        evaluationCount++;

        // TIME-BASED DECAY: каждые 15 сек без новых предупреждений = -1 балл
        long timeSinceLastWarning = currentTime - lastWarningTime;
        if (lastWarningTime > 0 && warnings > 0 && timeSinceLastWarning > 15000) {
            // Example: a last warning 47 s ago removes 3 points (47000 / 15000 = 3). Moving
            // lastWarningTime to now drops the 2 s remainder, so partial intervals never add up
            // across calls.
            int decayPoints = (int) (timeSinceLastWarning / 15000);
            int previousWarnings = warnings;
            warnings = Math.max(0, warnings - decayPoints);
            lastWarningTime = currentTime;  // Обновляем время
            if (decayPoints > 1) {
                Log.d(TAG, "\ud83d\udcc9 Time-based decay: " + decayPoints + " points (elapsed " + (timeSinceLastWarning / 1000) + "s). " + previousWarnings + " \u2192 " + warnings);
            }
        }

        // Sum of the values returned by checkWeight for this call only. It joins the running
        // score after all seven checks.
        int warningsCount = 0;
        StringBuilder reasons = new StringBuilder();
        StringBuilder reasonTexts = new StringBuilder();

        // ===== ПРОВЕРКА 1: Идеальная точность GPS =====
        if (accuracy > 0.0f && accuracy < 0.5f) {
            // The lower bound excludes an accuracy of exactly 0.
            subMeterCount++;
            // The mapped value is added as a weight, so one check may count for more than one
            // point.
            warningsCount += NorvaDorUtils.checkWeight("CHECK1_IDEAL_ACCURACY");
            appendReason(
                reasons,
                reasonTexts,
                "CHECK1_IDEAL_ACCURACY",
                String.format(Locale.US, "Suspiciously perfect accuracy: %.2fm", accuracy)
            );

            if (shouldLog(currentTime, "check1")) {
                Log.d(TAG, "\ud83d\udccd CHECK 1 DIAGNOSTIC: sub-meter reported accuracy " + accuracy + "m; no spoof verdict");
            }
        }

        // ===== ПРОВЕРКА 2: Круглые значения точности =====
        boolean isRoundAccuracy = false;
        // ROUND_ACCURACIES contains 0, but the >= 50 condition below keeps a zero accuracy from
        // counting as round.
        for (float roundValue : ROUND_ACCURACIES) {
            // Floats are compared with a tolerance instead of ==.
            if (Math.abs(accuracy - roundValue) < 0.001) {
                isRoundAccuracy = true;
                break;
            }
        }
        if (isRoundAccuracy && accuracy >= 50.0f) {
            roundAccuracyCount++;
            warningsCount += NorvaDorUtils.checkWeight("CHECK2_ROUND_ACCURACY");
            appendReason(reasons, reasonTexts, "CHECK2_ROUND_ACCURACY", String.format(Locale.US, "Suspiciously round accuracy: %.1fm", accuracy));
            if (shouldLog(currentTime, "check2")) {
                Log.w(TAG, "\u26a0\ufe0f CHECK 2 FAILED: Round accuracy " + accuracy + "m");
            }
        }

        // ===== ПРОВЕРКА 3: Телепортация (нужна предыдущая точка) =====
        if (lastPositionTime > 0) {
            double timeDiffSeconds = (currentTime - lastPositionTime) / 1000.0;
            // After a gap of more than an hour the new point becomes the reference even if other
            // checks fire on this call.
            if (timeDiffSeconds > 3600.0) {
                // Разрыв больше часа: телепортацию от поездки не отличить, просто запоминаем точку
                Log.i(TAG, "\u2139\ufe0f CHECK 3 SKIPPED: Long gap (" + String.format(Locale.US, "%.1f", timeDiffSeconds / 3600.0) + "h) - cannot determine if teleportation or travel");
                lastLatitude = lat;
                lastLongitude = lng;
                lastPositionTime = currentTime;
            } else if (timeDiffSeconds > 0) {
                // Reached only when timeDiffSeconds > 0. An equal or backwards clock skips the
                // check and avoids a division by zero.
                double distance = haversineDistance(lastLatitude, lastLongitude, lat, lng);
                // Example: 10 km in 60 s is 166.7 m/s, or 600 km/h, which is above the 500 limit.
                double speedKmh = distance / timeDiffSeconds * 3.6;  // м/с → км/ч

                if (speedKmh > 500.0) {
                    teleportCount++;
                    warningsCount += NorvaDorUtils.checkWeight("CHECK3_TELEPORTATION");
                    appendReason(reasons, reasonTexts, "CHECK3_TELEPORTATION", String.format(Locale.US, "Impossible speed: %.0f km/h (max: %.0f)", speedKmh, 500.0));
                    if (shouldLog(currentTime, "check3")) {
                        Log.w(TAG, "\u26a0\ufe0f CHECK 3 FAILED: Teleportation detected! Speed: " + speedKmh + " km/h");
                    }
                }
            }
        }

    // ===== ПРОВЕРКА 4: Несостыковка (акселерометр vs GPS) =====
    if (lastPositionTime > 0 && !isMotionDetected) {
        double timeDiffSec = (currentTime - lastPositionTime) / 1000.0;
        // Gaps of 30 s or more skip this check. Example: 500 m in 20 s is 25 m/s, which is above
        // 15.
        if (timeDiffSec > 0 && timeDiffSec < 30) { // Только интервалы короче 30 с
            double distance = haversineDistance(lastLatitude, lastLongitude, lat, lng);
            double speed = distance / timeDiffSec;
            
            // GPS показывает больше 15 м/с, а акселерометр считает, что устройство в покое
            if (speed > 15.0) { // ~54 km/h
                motionMismatchCount++;
                    warningsCount += NorvaDorUtils.checkWeight("CHECK4_MOTION_MISMATCH");
                    appendReason(
                            reasons,
                            reasonTexts,
                            "CHECK4_MOTION_MISMATCH",
                        String.format(Locale.US, "GPS shows %.1f m/s but accelerometer says stationary", speed)
                );
                if (shouldLog(currentTime, "check4")) {
                    Log.d(TAG, "\u26a0\ufe0f CHECK 4: Motion mismatch (may be normal in car). GPS speed: " + speed + " m/s");
                }
            }
        }
    }

        // ===== ПРОВЕРКА 5: Согласованность GPS vs Network =====
    if ("gps".equals(provider) && event != null) {
        String eventSource = event.source;
        boolean eventIsRealFix = event.hasRealFix;
        // An event time in the future fails the currentTime >= test below, so in that case the
        // cross-check is skipped rather than passed.
        long eventRegisteredAtMs = CallHelper.minPositive(event.timestamp, event.trustEvidenceTimestamp);

        // Учитываем только radio fallback, который не является производным событием,
        // имеет время и не старше 2 минут.
    if (CallHelper.isRadioFallback(eventSource, eventIsRealFix)
        && !event.isDerived
        && eventRegisteredAtMs > 0L
        && currentTime >= eventRegisteredAtMs
        && (currentTime - eventRegisteredAtMs) <= 120_000L) {
        double distanceFromNetwork = haversineDistance(lat, lng, event.latitude, event.longitude);

        // Порог расхождения: 50 км
        if (distanceFromNetwork > 50_000) {
            crossValidationCount++;
            warningsCount += NorvaDorUtils.checkWeight("CHECK5_CROSS_VALIDATION");
            appendReason(
                reasons,
                reasonTexts,
                "CHECK5_CROSS_VALIDATION",
                String.format(Locale.US, "GPS is %.0fkm away from Network position", distanceFromNetwork / 1000)
            );
            if (shouldLog(currentTime, "check5")) {
                Log.w(TAG, "\u26a0\ufe0f CHECK 5 FAILED: GPS " + (distanceFromNetwork / 1000) + "km away from Network!");
            }
        }
    }
}

    // ===== ПРОВЕРКА 6: Android Mock Provider =====
    if (isMockLocation) {
        mockProviderCount++;
        warningsCount += NorvaDorUtils.checkWeight("CHECK6_MOCK_PROVIDER");
        appendReason(reasons, reasonTexts, "CHECK6_MOCK_PROVIDER", "Android detected Mock Location provider");
        if (shouldLog(currentTime, "check6")) {
            Log.w(TAG, "\u26a0\ufe0f CHECK 6 FAILED: Mock Location Provider detected!");
        }
    }

    // ===== ПРОВЕРКА 7: Высокая скорость GNSS при низком линейном ускорении (диагностика) =====
        if (NorvaDorUtils.isSustainedHighSpeed(speedMps, stationaryDuration, linearAccelMagnitude)) {
        // speedMps is converted only for the message (25 m/s prints as 90 km/h).
        // stationaryDuration is in milliseconds and is printed in seconds.
        militarySpoofCount++;
        warningsCount += NorvaDorUtils.checkWeight("CHECK7_MILITARY_SPOOFING");
            appendReason(
                reasons,
                reasonTexts,
                "CHECK7_MILITARY_SPOOFING",
                String.format(Locale.US, "GNSS shows %.0f km/h with low linear acceleration for %.0fs (magnitude=%.2f); diagnostic only", speedMps * 3.6f, stationaryDuration / 1000.0, linearAccelMagnitude)
            );
        if (shouldLog(currentTime, "check7")) {
                Log.w(TAG, String.format(Locale.US,
                    "\u26a0\ufe0f CHECK 7 DIAGNOSTIC: high GNSS speed with low linear acceleration; GPS=%.0f km/h, stationary=%.0fs, accel=%.2f",
                    speedMps * 3.6f,
                    stationaryDuration / 1000.0,
                    linearAccelMagnitude
                ));
        }
}

    // ===== ИТОГ: баллы и чистые проверки =====
    // Счёт предупреждений ограничен 10
    int safeLocalWarnings = Math.max(0, warnings);
    // The sum is taken in long with both terms floored at zero. A negative weight therefore cannot
    // lower the score, and the sum cannot overflow int before it is clamped.
    long sumWarnings = (long) safeLocalWarnings
            + (long) Math.max(0, warningsCount);
    // Example: a score of 8 plus 4 new points is capped at 10.
    warnings = (int) Math.min(10, sumWarnings);
    // Only calls that add points restart the decay clock.
    if (warningsCount > 0) lastWarningTime = currentTime;

    if (warningsCount == 0) {
        // Шаг 1: запоминаем позицию и время для анализа телепортации
        lastLatitude = lat;
        lastLongitude = lng;
        lastPositionTime = currentTime;
        
        // Шаг 2: увеличиваем счётчик
        cleanChecks++;

        // Быстрое восстановление: с 3 чистых проверок снимаем до 5 баллов
        if (cleanChecks >= 3 && warnings > 0) {
            // Example: a score of 7 drops to 2 on the third clean call in a row, then to 0 on the
            // fourth. cleanChecks is reset here only on a call where some score remained.
            int decrement = Math.min(warnings, 5);
            warnings -= decrement;
            Log.i(TAG, "\u2705 Quick recovery: " + cleanChecks + " clean checks, reduced warnings by " + decrement + " \u2192 " + warnings);
            
            // После 5 чистых проверок подряд — полный сброс
            if (cleanChecks >= 5) {
                Log.i(TAG, "\ud83c\udf89 Full recovery: 5+ consecutive clean checks - resetting all warnings!");
                warnings = 0;
                cleanChecks = 0;
            }
        }
    } else {
        // Сбрасываем счётчик чистых проверок
        cleanChecks = 0;
    }

    // The verdict uses the accumulated score, not this call's points. Example: a score of 7 decays
    // to 6 after 20 s with no warning. A clean first call leaves it at 6, which is still flagged.
    boolean isSpoofing = warnings >= 5;
        if (isSpoofing) {
            spoofCount++;
        if (shouldLog(currentTime, "spoof-summary")) {
            Log.e(TAG, "\ud83d\udea8 SPOOFING DETECTED! Warnings: " + warnings + ", Reasons: " + reasonTexts);
        }
    } else if (!isSpoofing && warningsCount > 0 && shouldLog(currentTime, "suspicious-summary")) {
        Log.w(TAG, "\u26a0\ufe0f Suspicious location. Warnings: " + warnings + "/5");
    }

        // The returned score is the accumulated one, between 0 and 10.
        return new FlaggedText(warnings, reasonTexts.toString(), isSpoofing);
}

    /** Сохраняем новую позицию для последующих проверок. */
    public final synchronized void savePosition(double lat, double lng) {
        savePositionAt(lat, lng, System.currentTimeMillis());
    }

    /**
     * A time of zero, or one later than now, stores 0. That turns off checks 3 and 4 until a
     * reference is saved with a valid time.
     */
    public final synchronized void savePositionAt(double lat, double lng, long positionTimeMs) {
        lastLatitude = lat;
        lastLongitude = lng;

        long now = System.currentTimeMillis();
        if (positionTimeMs > 0 && positionTimeMs <= now) {
            lastPositionTime = positionTimeMs;
        } else {
            // Неизвестное или будущее время не сохраняем
            lastPositionTime = 0;
        }
        Log.d(TAG, "\ud83d\udccd Saved valid position");
    }

    /**
     * Returns true at most once per key within 15 s, and records the time only when it returns
     * true. A stored time later than now does not block logging.
     */
    public final synchronized boolean shouldLog(long now, String key) {
        Long lastTime = lastLogTimes.get(key);
        long lastLogged = (lastTime != null ? lastTime : 0L);
        if (lastLogged > 0 && lastLogged <= now && (now - lastLogged) < LOG_THROTTLE_MS) {
            return false;
        }
        lastLogTimes.put(key, now);
        return true;
    }


}
