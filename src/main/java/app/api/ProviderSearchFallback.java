/*
 * Performs the network half of a provider search on requestExecutor. It decides whether the search
 * counts as continuous, then runs ProviderApi.searchProvidersSync with the task's parameters.
 * Finally it posts a Runnable through mainHandler that sets the result on the task's callback and
 * runs that callback directly.
 */
package app.api;

import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.user.Provider;

import java.util.List;

class ProviderSearchFallback implements Runnable {
final ProviderSearchTask searchTask;

        ProviderSearchFallback(ProviderSearchTask task) {
        this.searchTask = task;
        }

@Override
public void run() {
        int specialities[] = searchTask.specialities;
        // Specialities count as unspecified when the array is null or holds no positive value. For
        // example, {0, 0} is unspecified, while {0, 7} is not.
        boolean unspecified = true;
        if(specialities != null) {
        for (int value: specialities) {
        if(value > 0) {
        unspecified = false;
        break;
        }
        }
        }
        // only unfiltered best-match searches are cached by page
        boolean continuous = "best_match".equals(searchTask.sortBy)
        && searchTask.keywords == null
        && ("all".equals(searchTask.matchBy)
        || "favorite".equals(searchTask.matchBy))
        && searchTask.downValue <= 0
        && searchTask.upValue <= 0
        && unspecified;
        // continuous is passed as isOfflineRequest, which decides the cache section used by
        // searchProvidersSync.
        final Result<List<Provider>> result = ProviderApi.searchProvidersSync(
        searchTask.page, searchTask.perPage,
        searchTask.matchBy, searchTask.keywords, searchTask.sortBy,
        searchTask.downValue, searchTask.upValue, searchTask.specialities,
        continuous, searchTask.type);
        RequestManager.mainHandler.post(new Runnable() {
        @Override
        public void run() {
        searchTask.callback.setRequestResult(result.success, result.data, result.content, true);
        searchTask.callback.run();
        }
        });
        }
        }
