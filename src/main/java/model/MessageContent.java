package model;

import java.util.ArrayList;

/**
 * The structured content of a message: a card (rich card or quick replies) or carousel items.
 */
public class MessageContent {
    public CarouselItem card;
    public ArrayList<CarouselItem> carouselItems = new ArrayList<>();
}
