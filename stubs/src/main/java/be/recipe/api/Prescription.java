// Stand-in for the Recip-e API (outside code): the visitor that each key owner calls back.
package be.recipe.api;

import be.recipe.api.executor.Executor;
import be.recipe.api.patient.Patient;
import be.recipe.api.prescriber.Prescriber;
import be.recipe.api.prescriber.PrescriberType;

public interface Prescription {

    interface OnContent {
        void process(Patient.ID patient);

        void process(Executor.ID executor);

        void process(Executor.All executor);

        void process(PrescriberType prescriber);

        void process(Prescriber prescriber);
    }
}
