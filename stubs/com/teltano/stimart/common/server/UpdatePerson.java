// Stand-in for the common library's UpdatePerson: a person's new details, written to the local store.
package com.teltano.stimart.common.server;

import android.content.Context;
import android.util.Log;

import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.Person;

public class UpdatePerson {

    private final Extractor extractor;
    private final Person person;

    /** ctx and isNew matter to the platform server only, whose stand-in refuses every update. */
    public UpdatePerson(Context ctx, Extractor extractor, Person person, boolean isNew) {
        this.extractor = extractor;
        this.person = person;
    }

    /** Writes the names, birthdate and sex of the row with person.getId(). */
    public void updatePersonLocally() {
        extractor.open();
        int rows = extractor.updatePerson(person);
        extractor.close();
        Log.d("UpdatePerson", rows + " row(s) updated for " + person);
    }
}
