/*
 * Stand-in for libecgNew, the native ECG arrhythmia analysis behind
 * com.jalroto.ecgndk.EcgNewNDK.getEcgResult (not to be had). Own plain code, not the real
 * analysis: it finds R peaks in the samples it is given and sorts the RR intervals into the six
 * EcgNewEntity counts.
 *   R peaks: slope |x[i+1] - x[i-1]| integrated over 150 ms; each stretch above 30 % of the
 *   largest integral, at least 250 ms after the previous peak, is one beat, placed at its
 *   steepest sample. A trace whose swing is under 0.3 mV (gain = counts per mV) has no peaks.
 *   Each RR interval, against the mean of the last 8 regular ones (first: median of the first 5):
 *   longer than 2 s -> arrest; shorter than 80 % of the mean -> premature (a run of 3 or more
 *   -> one vt; alone or in pairs -> RR_Pvc when the next interval makes up the full pause,
 *   rr + next >= 1.9 x mean, else RR_Apb); the pause after premature beats is not judged;
 *   any other is regular: over 100 bpm -> RR_Tachycardia, under 60 bpm -> RR_Bradycardia.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

static int cmp_double(const void *a, const void *b) {
    double d = *(const double *) a - *(const double *) b;
    return (d > 0) - (d < 0);
}

static int count_beats(const double *x, int n, int fs, int gain, int counts[6]) {
    int i, win = fs * 15 / 100, refractory = fs / 4, npk = 0;
    double lo = x[0], hi = x[0], top = 0, sum = 0;
    double *integ, *rr;
    int *peaks;
    memset(counts, 0, 6 * sizeof(int));
    if (n < 3 || fs <= 0) return 0;
    for (i = 0; i < n; i++) {
        if (x[i] < lo) lo = x[i];
        if (x[i] > hi) hi = x[i];
    }
    if (gain > 0 && hi - lo < 0.3 * gain) return 0;
    if (win < 1) win = 1;
    integ = calloc(n, sizeof(double));
    peaks = malloc(n * sizeof(int));
    rr = malloc(n * sizeof(double));
    for (i = 1; i < n - 1; i++) {
        sum += fabs(x[i + 1] - x[i - 1]);
        if (i > win) sum -= fabs(x[i - win + 1] - x[i - win - 1]);
        integ[i] = sum;
        if (sum > top) top = sum;
    }
    for (i = 1; i < n - 1; i++) {
        if (integ[i] < 0.3 * top) continue;
        if (npk > 0 && i - peaks[npk - 1] < refractory) {
            if (fabs(x[i + 1] - x[i - 1]) > fabs(x[peaks[npk - 1] + 1] - x[peaks[npk - 1] - 1])) peaks[npk - 1] = i;
        } else {
            peaks[npk++] = i;
        }
    }
    for (i = 1; i < npk; i++) rr[i - 1] = (double) (peaks[i] - peaks[i - 1]) / fs;
    int nrr = npk - 1;
    if (nrr > 0) {
        double first[5], hist[8], mean;
        int nf = nrr < 5 ? nrr : 5, nh = 0, hpos = 0, run = 0, k;
        memcpy(first, rr, nf * sizeof(double));
        qsort(first, nf, sizeof(double), cmp_double);
        mean = first[nf / 2];
        for (i = 0; i <= nrr; i++) {
            int premature = i < nrr && rr[i] <= 2.0 && rr[i] < 0.8 * mean, pause = run > 0 && !premature;
            if (pause) {                          /* a run of premature beats ended before i */
                if (run >= 3) {
                    counts[5]++;
                } else {
                    for (k = i - run; k < i; k++) {
                        double next = k + 1 < nrr ? rr[k + 1] : mean;
                        if (rr[k] + next >= 1.9 * mean) counts[3]++; else counts[2]++;
                    }
                }
                run = 0;
            }
            if (i == nrr) break;
            if (rr[i] > 2.0) {
                counts[4]++;
            } else if (premature) {
                run++;
            } else if (!pause) {
                if (rr[i] < 0.6) counts[0]++;
                else if (rr[i] > 1.0) counts[1]++;
                hist[hpos] = rr[i];
                hpos = (hpos + 1) % 8;
                if (nh < 8) nh++;
                for (mean = 0, k = 0; k < nh; k++) mean += hist[k];
                mean /= nh;
            }
        }
    }
    free(integ);
    free(peaks);
    free(rr);
    return npk;
}

JNIEXPORT jobject JNICALL Java_com_jalroto_ecgndk_EcgNewNDK_getEcgResult(JNIEnv *env, jclass clazz,
        jdoubleArray hardCode, jlong arrAyLength, jint ecgEncode, jint deviceType) {
    static const char *names[6] = {"RR_Tachycardia", "RR_Bradycardia", "RR_Apb", "RR_Pvc", "arrest", "vt"};
    int counts[6] = {0}, i;
    jclass cls = (*env)->FindClass(env, "com/jalroto/ecgndk/EcgNewEntity");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (hardCode != NULL) {
        jsize n = (*env)->GetArrayLength(env, hardCode);
        if (arrAyLength < n) n = (jsize) arrAyLength;
        if (n > 0) {
            jdouble *x = (*env)->GetDoubleArrayElements(env, hardCode, NULL);
            count_beats(x, n, ecgEncode, deviceType, counts);
            (*env)->ReleaseDoubleArrayElements(env, hardCode, x, JNI_ABORT);
        }
    }
    for (i = 0; i < 6; i++) {
        (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, names[i], "I"), counts[i]);
    }
    return result;
}
