/*
 * Base for ID3 metadata frame entries, holding a required frame identifier that also serves as the
 * entry's text form.
 */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Assertions;

public abstract class Id3Frame implements Metadata.Entry {

  /** The identifier for the frame. */
  public final String id;

  public Id3Frame(String id) {
    // A null identifier fails here at construction, so toString never returns null.
    this.id = Assertions.checkNotNull(id);
  }

  @Override
  public String toString() {
    return id;
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
