/*
 * Three persisted fields with bean accessors; the public no-argument constructor is the one JPA
 * requires, and the other fills name and age for seeding.
 */
package biz.telsarex.vaadin;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Entity of the tests and the example.
 */
@Entity
public class Person {

  /**
   * Generated by the database, so it is null until the entity is persisted, as the container test
   * checks.
   */
  @Id
  @GeneratedValue
  private Long id;

  private String name;

  private Integer age;

  public Person() {
  }

  public Person(final String name, final Integer age) {
    this.name = name;
    this.age = age;
  }

  public Long getId() {
    return id;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public Integer getAge() {
    return age;
  }

  public void setAge(final Integer age) {
    this.age = age;
  }

}
