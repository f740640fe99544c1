/*
 * Reports how a Call2 ended: onFailure receives the IOException, onSuccess receives an a12
 * response.
 */
package unnamed;

import java.io.IOException;

public interface Callback2 {
    void onFailure(Call2 call, IOException e);

    void onSuccess(Call2 call, a12 response);
}
