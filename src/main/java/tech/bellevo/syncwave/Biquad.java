/*
 * Computes second-order filter coefficients for low-shelf, high-shelf, low-pass and peaking
 * responses, and evaluates a design's magnitude at one frequency. Each designer derives the
 * angular frequency omega = 2πf/fs and an alpha bandwidth term, builds six raw coefficients and
 * passes them to norm. norm divides by a0 and returns the five-element array [b0, b1, b2, a1, a2].
 * responseDb reads that same layout, taking the omitted a0 as 1.
 */
package tech.bellevo.syncwave;

final class Biquad {
    private Biquad() {}

    /** Designs normalized RBJ low-shelf coefficients for [b0,b1,b2,a1,a2]. */
    public static double[] lowshelf(double frequencyHz, double gainDb,
                                    double sampleRateHz) {
        // amplitude is the square root of the linear gain: +6 dB gives 10^(6/40) ≈ 1.41, and its
        // square, about 2, is the shelf's full gain.
        double amplitude = Math.pow(10.0, gainDb / 40.0);
        double omega = 2.0 * Math.PI * frequencyHz / sampleRateHz;
        double cosine = Math.cos(omega);
        // The shelf alpha uses a fixed sqrt(2) factor, so it depends only on frequency and not on
        // gainDb.
        double alpha = Math.sin(omega) / 2.0 * Math.sqrt(2.0);
        double slope = 2.0 * Math.sqrt(amplitude) * alpha;
        double b0 = amplitude * ((amplitude + 1.0) - (amplitude - 1.0)
                * cosine + slope);
        double b1 = 2.0 * amplitude * ((amplitude - 1.0)
                - (amplitude + 1.0) * cosine);
        double b2 = amplitude * ((amplitude + 1.0) - (amplitude - 1.0)
                * cosine - slope);
        double a0 = (amplitude + 1.0) + (amplitude - 1.0) * cosine + slope;
        double a1 = -2.0 * ((amplitude - 1.0)
                + (amplitude + 1.0) * cosine);
        double a2 = (amplitude + 1.0) + (amplitude - 1.0) * cosine - slope;
        return norm(b0, b1, b2, a0, a1, a2);
    }

    /** Designs normalized RBJ high-shelf coefficients for [b0,b1,b2,a1,a2]. */
    public static double[] highshelf(double frequencyHz, double gainDb,
                                     double sampleRateHz) {
        double amplitude = Math.pow(10.0, gainDb / 40.0);
        double omega = 2.0 * Math.PI * frequencyHz / sampleRateHz;
        double cosine = Math.cos(omega);
        double alpha = Math.sin(omega) / 2.0 * Math.sqrt(2.0);
        double slope = 2.0 * Math.sqrt(amplitude) * alpha;
        // The amplitude, omega and alpha terms are the same as for the low shelf; the flipped
        // signs on the cosine terms move the boosted band to the top of the spectrum.
        double b0 = amplitude * ((amplitude + 1.0) + (amplitude - 1.0)
                * cosine + slope);
        double b1 = -2.0 * amplitude * ((amplitude - 1.0)
                + (amplitude + 1.0) * cosine);
        double b2 = amplitude * ((amplitude + 1.0) + (amplitude - 1.0)
                * cosine - slope);
        double a0 = (amplitude + 1.0) - (amplitude - 1.0) * cosine + slope;
        double a1 = 2.0 * ((amplitude - 1.0) - (amplitude + 1.0) * cosine);
        double a2 = (amplitude + 1.0) - (amplitude - 1.0) * cosine - slope;
        return norm(b0, b1, b2, a0, a1, a2);
    }

    /** Designs normalized RBJ low-pass coefficients. */
    public static double[] lowpass(double frequencyHz, double q,
                                   double sampleRateHz) {
        double omega = 2.0 * Math.PI * frequencyHz / sampleRateHz;
        double cosine = Math.cos(omega);
        // alpha shrinks as q grows, which sharpens the response around frequencyHz.
        double alpha = Math.sin(omega) / (2.0 * q);
        // At 0 Hz the numerator sum 2(1 - cos) equals the denominator sum 2 - 2cos, so the pass
        // band sits at 0 dB.
        return norm((1.0 - cosine) / 2.0, 1.0 - cosine,
                (1.0 - cosine) / 2.0, 1.0 + alpha, -2.0 * cosine,
                1.0 - alpha);
    }

    /** Designs normalized RBJ peaking-EQ coefficients. */
    public static double[] peaking(double frequencyHz, double q, double gainDb,
                                   double sampleRateHz) {
        double amplitude = Math.pow(10.0, gainDb / 40.0);
        double omega = 2.0 * Math.PI * frequencyHz / sampleRateHz;
        double cosine = Math.cos(omega);
        double alpha = Math.sin(omega) / (2.0 * q);
        // Multiplying alpha by amplitude in the numerator and dividing it in the denominator makes
        // the gain at frequencyHz equal amplitude², which is 10^(gainDb/20). A gainDb of 0 makes
        // numerator and denominator equal, giving a flat response.
        return norm(1.0 + alpha * amplitude, -2.0 * cosine,
                1.0 - alpha * amplitude, 1.0 + alpha / amplitude,
                -2.0 * cosine, 1.0 - alpha / amplitude);
    }

    private static double[] norm(double b0, double b1, double b2, double a0,
                                 double a1, double a2) {
        // Dividing every term by a0 makes the leading denominator coefficient 1, which is why it
        // is left out of the result.
        return new double[]{b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
    }

    /** Evaluates the magnitude response in decibels at one frequency. */
    public static double responseDb(double[] coeff, double frequencyHz,
                                    double sampleRateHz) {
        double omega = 2.0 * Math.PI * frequencyHz / sampleRateHz;
        double cosine = Math.cos(omega);
        // The sines are negated because e^(-jω) = cos ω − j sin ω, and both polynomials are
        // evaluated at z^(-1) = e^(-jω).
        double sine = -Math.sin(omega);
        double cosine2 = Math.cos(2.0 * omega);
        double sine2 = -Math.sin(2.0 * omega);
        double numerReal = coeff[0] + coeff[1] * cosine
                + coeff[2] * cosine2;
        double numerImag = coeff[1] * sine + coeff[2] * sine2;
        double denomReal = 1.0 + coeff[3] * cosine + coeff[4] * cosine2;
        double denomImag = coeff[3] * sine + coeff[4] * sine2;
        // These are squared magnitudes, so 10·log10 of their ratio gives decibels directly.
        double numerMag = numerReal * numerReal + numerImag * numerImag;
        double denomMag = denomReal * denomReal + denomImag * denomImag;
        // Flooring the ratio at 1e-12 keeps the result at or above −120 dB and stops a zero
        // numerator from producing negative infinity.
        return 10.0 * Math
                .log10(Math.max(1.0e-12, numerMag / denomMag));
    }
}
