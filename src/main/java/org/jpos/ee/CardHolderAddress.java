/*
 * Holds one postal address of a card holder and maps it to the cardholder_address table with field
 * access, so Hibernate reads and writes the fields directly and only the owner link has a setter.
 * The Jackson creator builds the ten address values from JSON, and the other constructors reuse it
 * to add an owner or an id, or copy an existing address onto another holder. The address values
 * have getters but no setters, so after construction only the owner can change. Equality compares
 * every field, while the hash leaves out the generated id.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Persistence fills fields by reflection, which is why a public no-arg constructor and no setters
 * are enough for loading.
 */
@Entity
@Access(AccessType.FIELD)
@Table (name = "cardholder_address")
public class CardHolderAddress implements Cloneable, Serializable {

    // Null until the first persist, when the value is taken from a database sequence.
    @Id

    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @Column(nullable = false)
    private Long id;

    // Lazy, so reading it may load the holder from the session; the join column is cardholderid.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "cardholderid")
    private CardHolder cardHolder;

    // The yes_no type stores the flag as a Y or N character instead of a numeric boolean.
    @Column(nullable = false) @Type(type = "yes_no")
    private boolean active;

    // Column lengths cap the stored text: type 10, locality 40, state 5, country 3 and postal code
    // 10 characters.
    @Column(nullable = false, length = 10)
    private String type;

    @Column(nullable = false)
    private String street;

    @Column(nullable = false)
    private String number;

    @Column(nullable = false, length = 40)
    private String locality;

    @Column(nullable = false, length = 5)
    private String state;

    @Column(nullable = false, length = 3)
    private String country;

    @Column(nullable = false, name = "postal_code", length = 10)
    private String postalCode;

    // Floor and apartment are the only address columns that may hold null.
    @Column(length = 2)
    private String floor;

    @Column(length = 3)
    private String apartment;

    // Used by JPA and leaves every field null, and active false.
    public CardHolderAddress() {

        super();

    }

    // Jackson binds the ten properties by name; id and cardHolder are never read from JSON, so a
    // deserialized address has no owner and no id until one is set.
    @JsonCreator
    public CardHolderAddress(   @JsonProperty("active") boolean active,
                                @JsonProperty("type") String type,
                                @JsonProperty("street") String street,
                                @JsonProperty("number") String number,
                                @JsonProperty("locality") String locality,
                                @JsonProperty("state") String state,
                                @JsonProperty("country") String country,
                                @JsonProperty("postalCode") String postalCode,
                                @JsonProperty("floor") String floor,
                                @JsonProperty("apartment")String apartment
                                ){

        super();
        this.active = active;
        this.type = type;
        this.street = street;
        this.number = number;
        this.locality = locality;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
        this.floor = floor;
        this.apartment = apartment;

    }

   // Delegates the ten values to the JSON constructor, then attaches the owner, which keeps the
   // field assignments in one place.
   public CardHolderAddress(    boolean active,
                                String type,
                                String street,
                                String number,
                                String locality,
                                String state,
                                String country,
                                String postalCode,
                                String floor,
                                String apartment,
                                CardHolder cardholder
    ){



        this(active, type, street, number, locality, state, country, postalCode, floor, apartment);
        this.cardHolder = cardholder;

    }

    // Keeps the source id, so the copy stands for the same row, but points at the given holder
    // instead of the source's owner.
    public CardHolderAddress(CardHolderAddress cardHolderAddress, CardHolder cardHolder) {

        this.id = cardHolderAddress.getId();
        this.active = cardHolderAddress.isActive();
        this.cardHolder = cardHolder;
        this.type = cardHolderAddress.getType();
        this.street = cardHolderAddress.getStreet();
        this.number = cardHolderAddress.getNumber();
        this.locality = cardHolderAddress.getLocality();
        this.state = cardHolderAddress.getState();
        this.country = cardHolderAddress.getCountry();
        this.postalCode = cardHolderAddress.getPostalCode();
        this.floor = cardHolderAddress.getFloor();
        this.apartment = cardHolderAddress.getApartment();

    }

    // Builds an address with a known id and no owner, for example to describe an existing row.
    public CardHolderAddress(
            // ID
            Long id,
            // AddressData
            boolean active,
            String type,
            String street,
            String number,
            String locality,
            String state,
            String country,
            String postalCode,
            String floor,
            String apartment
    ){



        this(active, type, street, number, locality, state, country, postalCode, floor, apartment);
        this.id = id;

    }

    public Long getId() {
        return id;
    }
    public boolean isActive() {
        return active;
    }
    public CardHolder getCardHolder() {
        return cardHolder;
    }
    public String getType() {
        return type;
    }
    public String getStreet() {
        return street;
    }
    public String getNumber() {
        return number;
    }
    public String getLocality() {
        return locality;
    }
    public String getCountry() {
        return country;
    }
    public String getPostalCode() {
        return postalCode;
    }
    public String getFloor() {
        return floor;
    }
    public String getApartment() {
        return apartment;
    }
    public String getState() {
        return state;
    }

    // The only mutator; it changes the owner used by equals and hashCode, so update it before
    // putting the address in a hash-based collection.
    public void setCardHolder(CardHolder cardHolder) {
        this.cardHolder = cardHolder;
    }

    // Two unsaved addresses with identical data and the same holder are equal, since both null ids
    // pass Objects.equals.
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (!(o instanceof CardHolderAddress))
            return false;

        CardHolderAddress that = (CardHolderAddress) o;

        return          isActive() == that.isActive() &&
                    Objects.equals(getId(), that.getId()) &&
                    Objects.equals(getCardHolder(), that.getCardHolder()) &&
                    Objects.equals(getType(), that.getType()) &&
                    Objects.equals(getStreet(), that.getStreet()) &&
                    Objects.equals(getNumber(), that.getNumber()) &&
                    Objects.equals(getLocality(), that.getLocality()) &&
                    Objects.equals(getState(), that.getState()) &&
                    Objects.equals(getCountry(), that.getCountry()) &&
                    Objects.equals(getPostalCode(), that.getPostalCode()) &&
                    Objects.equals(getFloor(), that.getFloor()) &&
                    Objects.equals(getApartment(), that.getApartment());

    }

    // Omits id, so the hash stays the same when persisting assigns the id; it stays consistent
    // with equals because every hashed field is also compared there.
    @Override
    public int hashCode() {

        return Objects.hash( isActive(),
                             getCardHolder(),
                             getType(),
                             getStreet(),
                             getNumber(),
                             getLocality(),
                             getState(),
                             getCountry(),
                             getPostalCode(),
                             getFloor(),
                             getApartment());

    }

    // Appends the holder's own toString, so the text includes whatever that prints.
    @Override
    public String toString() {
        return "CardHolderAddress{" +
                "id=" + id +
                ", cardHolder=" + cardHolder +
                ", active=" + active +
                ", type='" + type + '\'' +
                ", street='" + street + '\'' +
                ", number=" + number +
                ", locality='" + locality + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", floor='" + floor + '\'' +
                ", apartment='" + apartment + '\'' +
                '}';
    }
}
