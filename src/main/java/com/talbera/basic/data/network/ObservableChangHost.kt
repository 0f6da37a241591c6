/*
 * Holds the latest base URL from HttpManager.setBaseUrl and pushes it to every registered observer
 * on notify.
 */
package com.talbera.basic.data.network

object ObservableChangHost {

    private val observers = mutableListOf<Observer>()

    var host:String = ""

    fun notifyObservers() {
        for (observer in observers) {
            observer.update(host)
        }
    }

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    fun unregisterObserver(observer: Observer) {
        observers.remove(observer)
    }
}
