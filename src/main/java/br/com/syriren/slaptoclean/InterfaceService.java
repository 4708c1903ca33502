/*
 * Contract through which the activity changes the running service's slap threshold.
 */
package br.com.syriren.slaptoclean;

public interface InterfaceService {

    void setSensibility(int sensibility);
}
