// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.randvarmulti;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

import umontreal.iro.lecuyer.randvar.NormalGen;

/**
 * Generates multinormal vectors mu + V diag(sqrt(lambda)) z, where (lambda, V) is the eigen-decomposition of
 * the covariance matrix and z a vector of standard normals. The matrix is made symmetric first, and negative
 * eigenvalues (of a matrix that is not positive semi-definite) are taken as 0.
 */
public class MultinormalPCAGen extends MultinormalGen {
    private final double[][] a;

    public MultinormalPCAGen(NormalGen gen1, double[] mu, double[][] sigma) {
        super(gen1, mu);
        int d = mu.length;
        double[][] sym = new double[d][d];
        for (int i = 0; i < d; i++)
            for (int j = 0; j < d; j++)
                sym[i][j] = 0.5 * (sigma[i][j] + sigma[j][i]);
        EigenDecomposition eig = new EigenDecomposition(new Array2DRowRealMatrix(sym, false));
        RealMatrix v = eig.getV();
        double[] lambda = eig.getRealEigenvalues();
        a = new double[d][d];
        for (int j = 0; j < d; j++) {
            double s = Math.sqrt(Math.max(lambda[j], 0.0));
            for (int i = 0; i < d; i++)
                a[i][j] = v.getEntry(i, j) * s;
        }
    }

    public void nextPoint(double[] p) {
        int d = mu.length;
        double[] z = new double[d];
        for (int j = 0; j < d; j++)
            z[j] = gen1.nextDouble();
        for (int i = 0; i < d; i++) {
            double x = mu[i];
            for (int j = 0; j < d; j++)
                x += a[i][j] * z[j];
            p[i] = x;
        }
    }
}
