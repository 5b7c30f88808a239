// Stand-in for the data-transport upload worker.
package upload

import persistence.EventStore

class UploadWorker(val store: EventStore)
